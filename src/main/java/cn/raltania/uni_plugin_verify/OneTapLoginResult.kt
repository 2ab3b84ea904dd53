/*
 * Mutable one-tap login result: success flag, optional token, carrier, code, message and
 * cancellation, and a default appId literal.
 */
package cn.raltania.uni_plugin_verify

data class OneTapLoginResult(
    // 是否成功登录
    var success: Boolean,
    // token
    var token: String? = null,
    // 运营商
    var carrier: String? = null,
    // 腾讯云应用ID
    var appId: String? = "YOUR_TENCENT_APP_ID",
    // 是否被关闭
    var cancelled: Boolean? = null,
    // code
    var code: Int? = null,
    // 消息，当发生异常时为异常消息
    var message: String? = null
)
