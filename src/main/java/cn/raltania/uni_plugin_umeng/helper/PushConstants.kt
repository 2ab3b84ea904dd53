package cn.raltania.uni_plugin_umeng.helper

/**
 * Vendor app credentials read by PushHelper.registerDevicePush. Each ID and key pair must come
 * from the same vendor app.
 */
object PushConstants {

    /**
     * 小米 AppKey
     */
    const val MI_ID = "YOUR_MI_APP_ID"

    /**
     * 小米 AppSecret
     */
    const val MI_KEY = "YOUR_MI_APP_KEY"

    /**
     * 魅族 AppKey
     */
    const val MEI_ZU_ID = "YOUR_MEIZU_APP_ID"

    /**
     * 魅族 AppSecret
     */
    const val MEI_ZU_KEY = "YOUR_MEIZU_APP_KEY"


    /**
     * oppo AppKey
     */
    const val OPPO_KEY = "YOUR_OPPO_APP_KEY"


    /**
     * oppo AppSecret
     */
    const val OPPO_SECRET = "YOUR_OPPO_APP_SECRET"
}
