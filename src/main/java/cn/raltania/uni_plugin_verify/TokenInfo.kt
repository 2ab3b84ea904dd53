package cn.raltania.uni_plugin_verify

/**
 * The one-tap login result's JSON, read with Gson.
 */
data class TokenInfo(
    // 一键登录token，服务端用它换取手机号
    val token: String
)
