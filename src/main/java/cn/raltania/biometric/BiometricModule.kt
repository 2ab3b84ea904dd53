/*
 * Exposes biometric checks and authentication to the uni-app JavaScript side and relays the
 * activity's outcome to a stored JS callback. authenticate saves the callback, marks a result as
 * pending and starts BiometricAuthActivity. The activity then calls one of the companion's outcome
 * methods, and each of them funnels into invokeResult. invokeResult sends a single result map and
 * clears both the pending flag and the callback, so repeated or late outcome calls are logged and
 * dropped. The availability, enrolment and startup-metric methods answer immediately without
 * touching that state.
 */
package cn.raltania.biometric

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.util.Log
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class BiometricModule : UniModule() {

    companion object {
        private const val TAG = "BiometricModule"
        /**
         * Companion state is shared by every module instance and by the activity. A new
         * authenticate call replaces the stored callback, so only the latest caller can be
         * answered.
         */
        private var callback: UniJSCallback? = null
        private var hasPendingResult = false
        /**
         * Read by the activity to build the prompt title; only authenticate writes it.
         */
        var titlePrefix: String = ""
            private set
        private var nativeStartedAt = 0L

        @JvmStatic
        fun recordAppLaunchStartedAt(timestamp: Long) {
            // Only the first positive timestamp is kept: after 1500 is recorded, a later call with
            // 2000 returns early. A call with 0 leaves the field at 0, so a later call can still
            // set it.
            if (nativeStartedAt > 0L) {
                return
            }
            nativeStartedAt = timestamp
            Log.d(TAG, "recordAppLaunchStartedAt: nativeStartedAt=$nativeStartedAt")
        }

        fun onAuthSuccess() {
            invokeResult(
                success = true,
                message = "认证成功"
            )
        }

        fun onAuthFailed(message: String, code: Int? = null) {
            invokeResult(
                success = false,
                message = message,
                code = code
            )
        }

        fun onAuthCancel(message: String = "用户取消认证", code: Int? = null) {
            invokeResult(
                success = false,
                message = message,
                cancelled = true,
                code = code
            )
        }

        fun onAuthHostClosed(message: String = "认证已关闭") {
            invokeResult(
                success = false,
                message = message,
                cancelled = true
            )
        }

        private fun invokeResult(
            success: Boolean,
            message: String,
            cancelled: Boolean = false,
            code: Int? = null
        ) {
            // A result is sent only when the pending flag is set and a callback is stored.
            // Outcomes arriving after a result was delivered, or before any authenticate call, are
            // logged and ignored.
            if (!hasPendingResult || callback == null) {
                Log.d(
                    TAG,
                    "skip invokeResult: no pending callback, success=$success cancelled=$cancelled code=$code message=$message"
                )
                return
            }

            // Cleared before invoking, so even if another outcome follows, the callback cannot be
            // answered twice.
            hasPendingResult = false
            Log.d(
                TAG,
                "invokeResult: success=$success cancelled=$cancelled code=$code message=$message"
            )

            // cancelled is true for user or system cancellation and for a closed host. code is the
            // BiometricPrompt error code, or null when none is passed, as for success, an
            // unavailable device or a closed host.
            callback?.invoke(
                mapOf(
                    "success" to success,
                    "message" to message,
                    "cancelled" to cancelled,
                    "code" to code
                )
            )
            callback = null
        }
    }

    /**
     * 启动生物识别 Activity
     * @param titlePrefix 标题前缀（可选）
     */
    @UniJSMethod(uiThread = true)
    fun authenticate(titlePrefix: String? = null, callback: UniJSCallback) {
        Companion.titlePrefix = titlePrefix ?: ""
        Companion.callback = callback
        hasPendingResult = true

        val context = mUniSDKInstance.context
        val intent = Intent(mUniSDKInstance.context, BiometricAuthActivity::class.java)
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    /**
     * 检查生物识别是否可用
     */
    @UniJSMethod(uiThread = false)
    fun checkBiometricAvailability(callback: UniJSCallback) {
        val context = mUniSDKInstance.context
        val biometricHelper = BiometricHelper(context)
        // The helper's triple is returned as a map; biometricTypes is empty whenever available is
        // false.
        val (available, types, message) = biometricHelper.checkAvailability()

        callback.invoke(
            mapOf(
                "available" to available,
                "biometricTypes" to types,
                "message" to message
            )
        )
    }

    /**
     * 检查用户是否已录入生物识别
     */
    @UniJSMethod(uiThread = false)
    fun isBiometricEnrolled(callback: UniJSCallback) {
        val context = mUniSDKInstance.context
        val biometricHelper = BiometricHelper(context)
        // Passes a bare boolean rather than a map.
        callback.invoke(biometricHelper.isBiometricEnrolled())
    }

    @UniJSMethod(uiThread = false)
    fun getStartupMetrics(callback: UniJSCallback) {
        // nativeStartedAt is 0 if recordAppLaunchStartedAt never stored a positive value. The
        // uptimeMillis key carries elapsedRealtime, which counts time since boot including deep
        // sleep.
        callback.invoke(
            mapOf(
                "nativeStartedAt" to nativeStartedAt,
                "uptimeMillis" to SystemClock.elapsedRealtime()
            )
        )
    }
}
