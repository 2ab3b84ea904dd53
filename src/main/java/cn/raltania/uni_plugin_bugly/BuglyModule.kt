/*
 * Exposes the Bugly crash-reporting SDK to uni-app JavaScript as a native module. init configures
 * and starts the SDK once per process. The data methods pass their arguments on to CrashReport or
 * BuglyLog: user ID, app info, custom key-value data, logs and caught JS exceptions. Those data
 * methods read the shared initialized flag and answer success false with message not_initialized
 * until init has succeeded. Results go back to JS as maps with a success boolean and, on failure,
 * a message, usually the exception's message or a fallback code. Empty strings stand for "not
 * given" in the optional arguments.
 */
package cn.raltania.uni_plugin_bugly

import android.os.Build
import android.util.Log
import com.tencent.bugly.crashreport.BuglyLog
import com.tencent.bugly.crashreport.CrashReport
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule

class BuglyModule : UniModule() {

    /**
     * The flag and lock live in the companion, so every BuglyModule instance in the process shares
     * them rather than each instance keeping its own.
     */
    companion object {
        private const val TAG = "BuglyModule"

        /**
         * Volatile so that the unlocked checks in init and in the other methods see a write made
         * under initLock on another thread.
         */
        @Volatile
        private var initialized = false

        private val initLock = Any()
    }

    // ──────────────────────────────────────────────
    //  初始化
    // ──────────────────────────────────────────────

    /**
     * 初始化 Bugly SDK
     * @param appId        Bugly 平台注册的 App ID（必填）
     * @param debug        是否开启调试模式
     * @param channel      渠道号（可空）
     * @param versionName  版本名称（可空）
     * @param versionCode  版本号字符串（可空）
     * @param userId       用户 ID（可空）
     */
    @UniJSMethod(uiThread = false)
    fun init(
        appId: String,
        debug: Boolean,
        channel: String,
        versionName: String,
        versionCode: String,
        userId: String,
        callback: UniJSCallback
    ) {
        // Fast path without taking the lock. The second check inside the lock covers two threads
        // that both got past this one before either finished initializing.
        if (initialized) {
            Log.i(TAG, "init skipped, already initialized")
            callback.invoke(mapOf("success" to true, "message" to "already_initialized"))
            return
        }

        synchronized(initLock) {
            if (initialized) {
                Log.i(TAG, "init skipped in lock, already initialized")
                callback.invoke(mapOf("success" to true, "message" to "already_initialized"))
                // Leaves only the synchronized block; nothing follows it in init, so the method
                // ends here.
                return@synchronized
            }

            try {
                // Checked inside the lock, so initialized stays false and a later call with a
                // valid appId can still initialize. This return exits init entirely, which also
                // releases the lock.
                if (appId.isEmpty()) {
                    callback.invoke(mapOf("success" to false, "message" to "missing_appId"))
                    return
                }

                // Uses the application context, not the instance's own context, for both the
                // strategy and the later putUserData call.
                val context = mUniSDKInstance.context.applicationContext
                // Enables ANR trace capture and main-thread stack recording. Channel and version
                // name are set on the strategy only when non-empty and are otherwise left unset.
                val strategy = CrashReport.UserStrategy(context).apply {
                    deviceModel = Build.MODEL
                    isEnableCatchAnrTrace = true
                    isEnableRecordAnrMainStack = true
                    if (channel.isNotEmpty()) appChannel = channel
                    if (versionName.isNotEmpty()) appVersion = versionName
                }

                // User ID and versionCode are applied only after this call returns without
                // throwing.
                CrashReport.initCrashReport(context, appId, debug, strategy)

                if (userId.isNotEmpty()) {
                    CrashReport.setUserId(userId)
                }

                // versionCode has no field on the strategy here, so it is stored as custom user
                // data under the key "versionCode". setAppInfo writes the same key.
                if (versionCode.isNotEmpty()) {
                    CrashReport.putUserData(context, "versionCode", versionCode)
                }

                // Set only once every SDK call above has returned without throwing. If, for
                // example, setUserId throws after initCrashReport, the flag stays false, JS gets
                // success false, and the next init repeats the whole setup.
                initialized = true
                Log.i(TAG, "Bugly initialized successfully")
                callback.invoke(mapOf("success" to true, "initialized" to true))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize Bugly", e)
                callback.invoke(
                    mapOf(
                        "success" to false,
                        "message" to (e.message ?: "init_failed")
                    )
                )
            }
        }
    }

    // ──────────────────────────────────────────────
    //  用户信息
    // ──────────────────────────────────────────────

    /**
     * 设置用户 ID
     */
    @UniJSMethod(uiThread = false)
    fun setUserId(userId: String, callback: UniJSCallback) {
        if (!initialized) {
            callback.invoke(mapOf("success" to false, "message" to "not_initialized"))
            return
        }
        // Unlike init, which simply skips an empty userId, this method reports the empty value as
        // an error.
        if (userId.isEmpty()) {
            callback.invoke(mapOf("success" to false, "message" to "empty_userId"))
            return
        }
        try {
            CrashReport.setUserId(userId)
            Log.i(TAG, "setUserId success: $userId")
            callback.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "setUserId failed", e)
            callback.invoke(
                mapOf(
                    "success" to false,
                    "message" to (e.message ?: "unknown")
                )
            )
        }
    }

    /**
     * 设置应用基本信息
     */
    @UniJSMethod(uiThread = false)
    fun setAppInfo(channel: String, versionName: String, versionCode: String, callback: UniJSCallback) {
        // Only non-empty arguments reach the SDK. With all three empty, nothing changes and the
        // callback still reports success true.
        if (!initialized) {
            callback.invoke(mapOf("success" to false, "message" to "not_initialized"))
            return
        }
        try {
            val context = mUniSDKInstance.context.applicationContext
            if (channel.isNotEmpty()) CrashReport.setAppChannel(context, channel)
            if (versionName.isNotEmpty()) CrashReport.setAppVersion(context, versionName)
            if (versionCode.isNotEmpty()) CrashReport.putUserData(context, "versionCode", versionCode)
            callback.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "setAppInfo failed", e)
            callback.invoke(
                mapOf(
                    "success" to false,
                    "message" to (e.message ?: "unknown")
                )
            )
        }
    }

    // ──────────────────────────────────────────────
    //  自定义数据
    // ──────────────────────────────────────────────

    /**
     * 添加自定义键值对（崩溃上报时附带）
     */
    @UniJSMethod(uiThread = false)
    fun putUserData(key: String, value: String, callback: UniJSCallback) {
        // Key and value are passed on unchecked, so empty strings reach the SDK as they are.
        if (!initialized) {
            callback.invoke(mapOf("success" to false, "message" to "not_initialized"))
            return
        }
        try {
            val context = mUniSDKInstance.context.applicationContext
            CrashReport.putUserData(context, key, value)
            callback.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "putUserData failed", e)
            callback.invoke(
                mapOf(
                    "success" to false,
                    "message" to (e.message ?: "unknown")
                )
            )
        }
    }

    // ──────────────────────────────────────────────
    //  日志
    // ──────────────────────────────────────────────

    /**
     * 上报日志到 Bugly（自动附带在崩溃报告中）
     * @param level  日志级别 "d" | "i" | "w" | "e" | "v"
     * @param tag    日志标签
     * @param message 日志内容
     */
    @UniJSMethod(uiThread = false)
    fun log(level: String, tag: String, message: String, callback: UniJSCallback?) {
        // The callback is nullable because JS may omit it. Every invoke uses a safe call, and the
        // log line is written either way.
        if (!initialized) {
            callback?.invoke(mapOf("success" to false, "message" to "not_initialized"))
            return
        }
        try {
            // Lowercased so "E" matches "e". Any other value falls back to debug: "warn" is not
            // "w", so it is logged with BuglyLog.d.
            when (level.lowercase()) {
                "d" -> BuglyLog.d(tag, message)
                "i" -> BuglyLog.i(tag, message)
                "w" -> BuglyLog.w(tag, message)
                "e" -> BuglyLog.e(tag, message)
                "v" -> BuglyLog.v(tag, message)
                else -> BuglyLog.d(tag, message)
            }
            callback?.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "log failed", e)
            callback?.invoke(
                mapOf(
                    "success" to false,
                    "message" to (e.message ?: "unknown")
                )
            )
        }
    }

    // ──────────────────────────────────────────────
    //  JS 异常上报
    // ──────────────────────────────────────────────

    /**
     * 将 JS 异常通过 Java 层上报到 Bugly
     * @param message  异常消息
     * @param stack    JS 调用栈
     * @param extraMsg 附加信息
     */
    @UniJSMethod(uiThread = false)
    fun reportCaughtException(
        message: String,
        stack: String,
        extraMsg: String,
        callback: UniJSCallback
    ) {
        if (!initialized) {
            Log.w(TAG, "reportCaughtException skipped: not_initialized")
            callback.invoke(mapOf("success" to false, "message" to "not_initialized"))
            return
        }
        try {
            // Builds one text from the parts. For example, message "x", an empty stack and
            // extraMsg "y" give "x\n--- Extra ---\ny", with the stack section left out.
            val sb = StringBuilder()
            sb.append(message)
            if (stack.isNotEmpty()) {
                sb.append("\n--- JS Stack ---\n")
                sb.append(stack)
            }
            if (extraMsg.isNotEmpty()) {
                sb.append("\n--- Extra ---\n")
                sb.append(extraMsg)
            }
            // Wrapped in a RuntimeException so it is posted as a caught Java exception. That
            // exception's stack trace points at this method, so the JS stack survives only inside
            // the message text.
            CrashReport.postCatchedException(RuntimeException(sb.toString()))
            callback.invoke(mapOf("success" to true))
        } catch (e: Exception) {
            Log.e(TAG, "reportCaughtException failed", e)
            callback.invoke(
                mapOf(
                    "success" to false,
                    "message" to (e.message ?: "unknown")
                )
            )
        }
    }

    // ──────────────────────────────────────────────
    //  Java 原生闪退测试
    // ──────────────────────────────────────────────

    /**
     * 崩溃测试入口：此构建中不触发崩溃，仅输出警告日志
     */
    @UniJSMethod(uiThread = false)
    fun testJavaCrash() {
        // Only logs a warning and returns. It takes no callback, so JS receives no result, and it
        // does not check initialized.
        Log.w(TAG, "testJavaCrash only available in debug mode")
    }

    /**
     * 抛出 Java 异常，用于验证 Bugly 崩溃上报（当前未被调用）
     */
    private fun throwTestJavaCrash() {
        throw RuntimeException("This Crash create for Test! You can go to Bugly see more detail!")
    }

    // ──────────────────────────────────────────────
    //  ANR 测试
    // ──────────────────────────────────────────────

    /**
     * ANR 测试入口：此构建中不阻塞线程，仅输出警告日志
     */
    @UniJSMethod(uiThread = false)
    fun testAnr() {
        // Behaves like testJavaCrash: it logs, returns no result to JS and does not block.
        Log.w(TAG, "testAnr only available in debug mode")
    }

    /**
     * 在当前线程阻塞 30 秒，用于触发 ANR（当前未被调用）
     */
    private fun blockForTestAnr() {
        // Sleeps the calling thread. An interrupt just ends the wait early, with no further
        // handling.
        try {
            Thread.sleep(30_000)
        } catch (e: InterruptedException) {
            // 静默处理
        }
    }
}
