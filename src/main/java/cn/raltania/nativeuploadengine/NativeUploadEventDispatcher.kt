/*
 * Delivers engine events to JavaScript as global events of the most recently bound module's SDK
 * instance, posting each one to the main looper. Progress events pass through a throttle keyed by
 * event name and task id, which keeps the last emitted time and value for each key. clear removes
 * a task's marks; events emitted after the module has been collected are dropped with a log line.
 */
package cn.raltania.nativeuploadengine

import android.os.Handler
import android.os.Looper
import android.util.Log
import io.dcloud.feature.uniapp.common.UniModule
import java.lang.ref.WeakReference
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

class NativeUploadEventDispatcher {
    private data class ProgressEventMark(
        val at: Long,
        val progress: Int,
    )

    /**
     * The module is held weakly so a released module is not kept alive. Once it is collected,
     * events are dropped with a warning. Volatile, as upload and download threads read it.
     */
    @Volatile
    private var moduleRef: WeakReference<UniModule>? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    private val lastProgressEvents = ConcurrentHashMap<String, ProgressEventMark>()

    /**
     * Each bind replaces the previous one, so only the latest module receives events.
     */
    fun bind(module: UniModule) {
        val previousModule = moduleRef?.get()
        moduleRef = WeakReference(module)
        Log.d(
            TAG,
            "[NativeUploadEngine] bind module=${module.javaClass.simpleName} moduleHash=${System.identityHashCode(module)} " +
                "previousModuleHash=${previousModule?.let { System.identityHashCode(it) }} " +
                "instance=${module.mUniSDKInstance} instanceHash=${module.mUniSDKInstance?.let { System.identityHashCode(it) }} " +
                "thread=${Thread.currentThread().name}",
        )
    }

    fun emit(eventName: String, payload: Map<String, Any?>) {
        // The module is resolved when emit is called, but its SDK instance is read only when the
        // posted block runs, so an instance released in between causes the event to be dropped.
        val module = moduleRef?.get()
        if (module == null) {
            Log.w(TAG, "[NativeUploadEngine] emit skipped: module lost ${sanitizePayload(eventName, payload)}")
            return
        }

        mainHandler.post {
            val instance = module.mUniSDKInstance
            if (instance == null) {
                Log.w(
                    TAG,
                    "[NativeUploadEngine] emit skipped: sdk instance lost moduleHash=${System.identityHashCode(module)} " +
                        sanitizePayload(eventName, payload),
                )
                return@post
            }

            try {
                // The payload is copied into a HashMap for the SDK call, and any throwable is
                // logged so one failed event cannot break the main looper.
                instance.fireGlobalEventCallback(eventName, HashMap(payload))
            } catch (error: Throwable) {
                Log.w(
                    TAG,
                    "[NativeUploadEngine] emit failed moduleHash=${System.identityHashCode(module)} " +
                        "instanceHash=${System.identityHashCode(instance)} ${sanitizePayload(eventName, payload)}",
                    error,
                )
            }
        }
    }

    fun emitProgress(taskId: String, payload: Map<String, Any?>) {
        emitProgress("native-upload-progress", taskId, payload)
    }

    /**
     * A missing progress counts as 0. Take a last emit at t=1000 with 40: at t=1200, 42 is dropped
     * (200 ms and 2 points), 43 is sent (3 points), and 100 is always sent. Dropped events leave
     * the mark unchanged, so small steps add up until one passes the limit.
     */
    fun emitProgress(eventName: String, taskId: String, payload: Map<String, Any?>) {
        val progress = (payload["progress"] as? Number)?.toInt() ?: 0
        val now = System.currentTimeMillis()
        // The event name is part of the key, so one task's upload and download progress are
        // throttled separately.
        val key = "$eventName:$taskId"
        val last = lastProgressEvents[key]
        // Throttle intermediate progress events that are too close in time and value
        if (progress < 100 && last != null && now - last.at < 400L && abs(progress - last.progress) < 3) {
            return
        }
        lastProgressEvents[key] = ProgressEventMark(at = now, progress = progress)
        emit(eventName, payload)
    }

    fun clear(taskId: String) {
        // Removes the marks for this task under every event name.
        lastProgressEvents.keys.removeAll { it.endsWith(":$taskId") }
    }

    /**
     * Builds a log string from a fixed list of keys only. Null values are left out, and objectKey
     * is cut to its last 16 characters.
     */
    private fun sanitizePayload(eventName: String, payload: Map<String, Any?>): String {
        val parts = linkedMapOf<String, Any?>()
        parts["eventName"] = eventName
        listOf("taskId", "state", "progress", "mediaType", "errorCode", "errorMessage", "bucket", "objectKey", "isKms")
            .forEach { key ->
                val value = payload[key]
                if (value != null) {
                    parts[key] = if (key == "objectKey") {
                        value.toString().takeLast(16)
                    } else {
                        value
                    }
                }
            }
        return parts.entries.joinToString(prefix = "payload={", postfix = "}") { "${it.key}=${it.value}" }
    }

    private companion object {
        private const val TAG = "NativeUploadEventDispatcher"
        private const val LOG_PREFIX = "[NativeUploadEngine]"
    }
}
