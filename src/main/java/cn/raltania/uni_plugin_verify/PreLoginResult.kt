/*
 * Mutable pre-login outcome: success flag, optional code and message, plus phone number and
 * carrier.
 */
package cn.raltania.uni_plugin_verify

data class PreLoginResult(
    // 是否成功
    var success: Boolean,
    // code
    var code: Int? = null,
    // 消息，当发生异常时为异常消息
    var message: String? = null,
    // 手机号
    var phoneNumber: String? = null,
    // 运营商
    var carrier: String? = null
)
