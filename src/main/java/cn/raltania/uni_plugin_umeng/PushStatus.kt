/*
 * Answer shape for getDeviceToken; deviceToken is null whenever success is false.
 */
package cn.raltania.uni_plugin_umeng

data class PushStatus(
    val success: Boolean,
    val deviceToken: String?
)
