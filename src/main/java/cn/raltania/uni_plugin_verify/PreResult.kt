package cn.raltania.uni_plugin_verify

/**
 * Unlike PreLoginResult, every field here is required and non-null, and only innerCode can be
 * reassigned.
 */
data class PreResult(
    // 返回码
    var innerCode: Int,
    // 返回码描述
    val innerDesc: String,
    // 提示信息
    val message: String,
    // 手机号
    val number: String,
    // 运营商简称
    val telecom: String,
    // 协议名称
    val protocolName: String,
    // 协议链接
    val protocolUrl: String
)
