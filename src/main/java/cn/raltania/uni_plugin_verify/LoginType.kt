package cn.raltania.uni_plugin_verify

/**
 * 登录方式
 */
object LoginType {
    // 其他手机号登录
    const val OTHER_PHONE = 9001
}
