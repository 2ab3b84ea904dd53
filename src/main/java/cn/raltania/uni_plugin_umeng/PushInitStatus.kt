package cn.raltania.uni_plugin_umeng

/**
 * 初始化结果
 */
data class PushInitStatus(
    val success: Boolean,
    val initialized: Boolean,
    val message: String? = null
)
