/*
 * Sets up a Umeng PushAgent and registers the phone-vendor push channels. setting installs
 * callbacks for notification arrival, custom messages, notification clicks and dismissals,
 * third-party channel tokens, in-app messages and connection state. The handlers built on SDK
 * handler classes call the super method before logging, so the SDK's default behaviour still runs.
 * The interface callbacks only log. registerDevicePush registers the Xiaomi, Huawei, Meizu, Oppo,
 * Vivo and Honor channels, passing the keys from PushConstants to those that take them.
 */
package cn.raltania.uni_plugin_umeng.helper

import android.content.Context
import android.util.Log

import com.umeng.message.PushAgent
import com.umeng.message.UmengMessageHandler
import com.umeng.message.UmengNotificationClickHandler
import com.umeng.message.api.UPushConnectStateListener
import com.umeng.message.api.UPushInAppMessageCallback
import com.umeng.message.api.UPushThirdTokenCallback
import com.umeng.message.entity.UMessage

import kotlin.jvm.JvmStatic

import org.android.agoo.honor.HonorRegister
import org.android.agoo.huawei.HuaWeiRegister
import org.android.agoo.mezu.MeizuRegister
import org.android.agoo.oppo.OppoRegister
import org.android.agoo.vivo.VivoRegister
import org.android.agoo.xiaomi.MiPushRegistar

object PushHelper {

    /**
     * Log tag shared by every callback below, so all push events can be filtered under one tag.
     */
    const val TAG = "UPushDemo"

    /**
     * 自定义广播的 Action
     */
    const val UPDATE_STATUS_ACTION = "com.umeng.message.demo.action.UPDATE_STATUS"

    /**
     * 初始化推送相关设置
     */
    @JvmStatic
    fun setting(api: PushAgent) {
        // The resource package is a fixed literal, not read from a Context, because setting
        // receives only the agent.
        api.setResourcePackageName("com.ShenKongZhiTong.remember")

        // 通知角标数字
        api.setDisplayNotificationNumber(0)

        // Assigning messageHandler replaces the SDK's default handler, so each override calls
        // super to keep the default handling and only adds logging.
        api.messageHandler = object : UmengMessageHandler() {
            /**
             * 通知的回调方法（通知送达时会回调）
             */
            override fun dealWithNotificationMessage(context: Context, msg: UMessage) {
                // Calling super first keeps the SDK's own handling of the arriving notification;
                // the log line runs only after it returns.
                super.dealWithNotificationMessage(context, msg)
                Log.i(TAG, "notification receiver:\n" + msg.getRaw())
            }

            /**
             * 自定义消息的回调方法
             */
            override fun dealWithCustomMessage(context: Context, msg: UMessage) {
                super.dealWithCustomMessage(context, msg)
                Log.i(TAG, "custom receiver:\n" + msg.getRaw())
            }

        }
        // Each click override delegates to super before logging, so the default action still
        // happens: opening the activity, launching the app, opening the URL or recording the
        // dismissal.
        api.notificationClickHandler = object : UmengNotificationClickHandler() {
            /**
             * 调用打开Activity的回调
             */
            override fun openActivity(context: Context, msg: UMessage) {
                super.openActivity(context, msg)
                Log.i(TAG, "click open activity:\n" + msg.getRaw())
            }

            /**
             * 调用启动应用的回调
             */
            override fun launchApp(context: Context, msg: UMessage) {
                super.launchApp(context, msg)
                Log.i(TAG, "click launch app:\n" + msg.getRaw())
            }

            /**
             * 自定义 Action
             */
            override fun openUrl(context: Context, msg: UMessage) {
                super.openUrl(context, msg)
                Log.i(TAG, "click open deeplink:\n" + msg.getRaw())
            }

            /**
             * UMeng 统计 Dismiss
             */
            override fun dismissNotification(context: Context, msg: UMessage) {
                super.dismissNotification(context, msg)
                Log.i(TAG, "dismissNotification:\n" + msg.getRaw())
            }
        }

        api.thirdTokenCallback = object : UPushThirdTokenCallback {
            // Receives the vendor channel type and that channel's token; the token is only logged,
            // not kept anywhere.
            override fun onToken(type: String, token: String) {
                Log.i(TAG, "push type:$type token:$token")
            }
        }


        // These in-app callbacks implement an interface, so there is no super behaviour to keep;
        // each one only logs message.raw.
        api.inAppMessageCallback = object : UPushInAppMessageCallback {
            override fun onShow(context: Context, message: UMessage) {
                Log.i(TAG, "inapp message show:${message.raw}")
            }

            override fun onClick(context: Context, message: UMessage) {
                Log.i(TAG, "inapp message click:${message.raw}")
            }

            override fun onDismiss(context: Context, message: UMessage) {
                Log.i(TAG, "inapp message dismiss:${message.raw}")
            }
        }
        // A SAM lambda, where it is the new connection state reported by the SDK.
        api.connectStateListener = UPushConnectStateListener {
            Log.i(TAG, "connect state changed: $it")
        }
    }

    /**
     * 注册设备推送
     */
    @JvmStatic
    fun registerDevicePush(context: Context) {
        //小米的appKey和appSecret，所有的key和secret都是敏感数据，请勿直接提交到代码库中
        MiPushRegistar.register(context, PushConstants.MI_ID, PushConstants.MI_KEY)
        //华为通道
        HuaWeiRegister.register(context.applicationContext)
        //魅族推送
        MeizuRegister.register(context, PushConstants.MEI_ZU_ID, PushConstants.MEI_ZU_KEY)
        //Oppo
        OppoRegister.register(context, PushConstants.OPPO_KEY, PushConstants.OPPO_SECRET)
        //Vivo
        VivoRegister.register(context)
        //荣耀
        HonorRegister.register(context)
    }
}
