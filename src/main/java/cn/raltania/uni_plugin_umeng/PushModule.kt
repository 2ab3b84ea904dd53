/*
 * Bridges uni-app JS calls to the Umeng push SDK. initSdk runs a one-time init guarded by a
 * volatile flag and a lock in the companion object, so every module instance shares one init
 * state. getDeviceToken, setBadge and onAppStart check that flag first and answer with failure, or
 * do nothing, until init has succeeded. getAppChannel reads manifest meta-data and does not depend
 * on init. Register results arrive asynchronously and do not change what initSdk reports.
 */
package cn.raltania.uni_plugin_umeng

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log

import cn.raltania.uni_plugin_umeng.helper.PushHelper

import com.umeng.commonsdk.UMConfigure
import com.umeng.message.PushAgent
import com.umeng.message.api.UPushRegisterCallback
import com.umeng.message.common.UPushNotificationChannel

import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class PushModule : UniModule() {

    companion object {
        private const val TAG = "UmengPushModule"

        /**
         * Volatile so the write made inside the lock is seen by the unlocked checks in the other
         * methods, which run on non-UI threads.
         */
        @Volatile
        private var initialized = false
        private val initLock = Any()
    }

    /**
     * Performs no init and only logs a warning, so initialization has to go through initSdk.
     */
    fun preInit(context: Context) {
        Log.w(TAG, "preInit is deprecated and should not be called before privacy consent")
    }

    /**
     * Double-checked: the outer check skips the lock once the flag is set, and the inner check
     * stops a second thread that passed the outer check from initializing again.
     */
    private fun initInternal(context: Context): PushInitStatus {
        if (initialized) {
            Log.i(TAG, "initInternal skipped, sdk already initialized")
            return PushInitStatus(
                success = true,
                initialized = true,
                message = "already_initialized"
            )
        }

        synchronized(initLock) {
            if (initialized) {
                Log.i(TAG, "initInternal skipped in lock, sdk already initialized")
                return PushInitStatus(
                    success = true,
                    initialized = true,
                    message = "already_initialized"
                )
            }

            // Reports success once init and register have been called without throwing; it does
            // not wait for the register outcome.
            return try {
                Log.i(TAG, "Initializing Umeng push after privacy consent")
                UMConfigure.setLogEnabled(false)
                UMConfigure.init(
                    context,
                    "YOUR_UMENG_APP_KEY",
                    "记得吗",
                    UMConfigure.DEVICE_TYPE_PHONE,
                    "YOUR_UMENG_MESSAGE_SECRET"
                )
                // Both return values are discarded.
                UPushNotificationChannel.getDefaultMode(context)
                UPushNotificationChannel.getSilenceMode(context)
                val pushAgent = PushAgent.getInstance(context)

                // The agent is configured before register is called.
                PushHelper.setting(pushAgent)

                pushAgent.register(object : UPushRegisterCallback {
                    override fun onSuccess(deviceToken: String) {
                        Log.i(TAG, "Umeng push register success")
                        // Device-level registration runs only after the SDK reports a token.
                        PushHelper.registerDevicePush(context)
                    }

                    override fun onFailure(errCode: String, errDesc: String) {
                        // The failure is only logged; the status already returned by initInternal
                        // is unaffected.
                        Log.e("UPushDemo", "register failed! code:$errCode,desc:$errDesc")
                    }
                })
                // Set only after every call above returned normally; a throw leaves it false, so a
                // later initSdk retries the whole sequence.
                initialized = true
                PushInitStatus(
                    success = true,
                    initialized = true
                )
            } catch (throwable: Throwable) {
                Log.e(TAG, "Failed to initialize Umeng push", throwable)
                PushInitStatus(
                    success = false,
                    initialized = false,
                    message = throwable.message ?: "init_failed"
                )
            }
        }
    }

    @UniJSMethod(uiThread = false)
    fun initSdk(callback: UniJSCallback?) {
        // Init runs with or without a callback; only the answer needs one.
        val status = initInternal(mUniSDKInstance.context.applicationContext)
        callback?.invoke(status)
    }


    @UniJSMethod(uiThread = false)
    fun getDeviceToken(callback: UniJSCallback) {
        // Unlocked read, relying on the volatile flag.
        if (!initialized) {
            Log.w(TAG, "getDeviceToken called before sdk init")
            callback.invoke(
                PushStatus(
                    success = false,
                    deviceToken = null
                )
            )
            return
        }

        val pushAgent = PushAgent.getInstance(mUniSDKInstance.context.applicationContext)
        val token = pushAgent.registrationId
        // A null id gives the same answer as the uninitialized case; an empty string still counts
        // as success=true.
        if (token == null) {
            callback.invoke(
                PushStatus(
                    success = false,
                    deviceToken = null
                )
            )
            return
        }

        callback.invoke(
            PushStatus(
                success = true,
                deviceToken = token
            )
        )
    }

    @UniJSMethod(uiThread = false)
    fun setBadge(number: Int, callback: UniJSCallback) {
        if (!initialized) {
            Log.w(TAG, "setBadge called before sdk init")
            // Answers with a bare boolean rather than a status object.
            callback.invoke(false)
            return
        }
        PushAgent.getInstance(mUniSDKInstance.context.applicationContext).setBadgeNum(number)
        callback.invoke(true)
    }

    @UniJSMethod(uiThread = false)
    fun onAppStart() {
        // Returns without any answer, since this method takes no callback.
        if (!initialized) {
            Log.i(TAG, "onAppStart skipped before sdk init")
            return
        }
        PushAgent.getInstance(mUniSDKInstance.context.applicationContext).onAppStart()
    }

    @UniJSMethod(uiThread = false)
    fun getAppChannel(callback: UniJSCallback?) {
        try {
            val appContext = mUniSDKInstance.context.applicationContext
            val appInfo = appContext.packageManager.getApplicationInfo(
                appContext.packageName,
                PackageManager.GET_META_DATA
            )
            // Yields null when the app has no meta-data bundle or no APP_CHANNEL key.
            callback?.invoke(appInfo.metaData?.getString("APP_CHANNEL"))
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            // Only NameNotFoundException is caught here; the caller then receives null.
            callback?.invoke(null)
        }
    }
}
