package cn.raltania.uni_plugin_verify

/**
 * Pairs a result code with its token info, null when the SDK text holds none. Both fields can be
 * reassigned.
 */
class KeyLoginCallBack(
    var code: Int,
    var result: TokenInfo?,
)
