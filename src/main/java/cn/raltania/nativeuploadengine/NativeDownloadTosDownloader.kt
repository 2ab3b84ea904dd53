/*
 * Downloads TOS objects to local files as tasks keyed by taskId, using the SDK's resumable,
 * checkpointed downloadFile and reporting each step through the dispatcher. accept must come
 * first: it creates or resets the record and marks it waiting. start then runs the blocking
 * transfer unless the task was cancelled in the meantime. During the transfer, the SDK listeners
 * write progress and any part-abort error into the same record. The outcome is routed to exactly
 * one of the success, cancelled or failure handlers. The records map and the cancelled-id set are
 * concurrent collections shared by accept, start, cancel and those listener callbacks.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.net.Uri
import android.util.Log
import com.volcengine.tos.comm.event.DataTransferListener
import com.volcengine.tos.comm.event.DataTransferStatus
import com.volcengine.tos.comm.event.DownloadEventType
import com.volcengine.tos.model.`object`.CancelHook
import com.volcengine.tos.model.`object`.DownloadEventListener
import com.volcengine.tos.model.`object`.DownloadFileInput
import com.volcengine.tos.model.`object`.DownloadFileOutput
import com.volcengine.tos.model.`object`.ObjectMetaRequestOptions
import java.io.File
import java.security.MessageDigest
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap

/**
 * isCancelled is an outside predicate checked alongside this class's own cancel set;
 * contextProvider may return null, and then no checkpoint path is produced.
 */
class NativeDownloadTosDownloader(
    private val clientManager: NativeUploadTosClientManager,
    private val dispatcher: NativeUploadEventDispatcher,
    private val contextProvider: () -> Context?,
    private val isCancelled: (String) -> Boolean
) {
    companion object {
        private const val TAG = "NativeUploadEngine"

        /**
         * Each part is 10 MiB, and the SDK is given two part tasks via setPartSize and setTaskNum.
         */
        private const val DOWNLOAD_PART_SIZE = 10L * 1024L * 1024L
        private const val DOWNLOAD_TASK_NUM = 2

        /**
         * These strings go out as the payload's "state"; cancel and runDownload compare against
         * them to decide the outcome.
         */
        private const val DOWNLOAD_STATE_WAITING = "waiting"
        private const val DOWNLOAD_STATE_DOWNLOADING = "downloading"
        private const val DOWNLOAD_STATE_SUCCESS = "success"
        private const val DOWNLOAD_STATE_ERROR = "error"
        private const val DOWNLOAD_STATE_CANCELLED = "cancelled"

        /**
         * Patterns are tried in order and the first that parses wins; all are parsed with
         * Locale.US in UTC, though a zone written in the text overrides that.
         */
        private val DATE_PATTERNS = listOf(
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss"
        )
    }

    /**
     * A mutable record per taskId whose fields feed every emitted payload; cancelHook is set only
     * while a transfer is being built or running.
     */
    private data class NativeDownloadTaskRecord(
        var options: NativeDownloadStartOptions,
        var state: String = DOWNLOAD_STATE_WAITING,
        var progress: Int = 0,
        var sentBytes: Long = 0L,
        var totalBytes: Long = 0L,
        var etag: String = "",
        var errorCode: String = "",
        var errorMessage: String = "",
        var checkpointFile: String = "",
        var cancelHook: CancelHook? = null
    ) {
        /**
         * Extra pairs override or add keys, and null values are skipped so they cannot blank a
         * base field; for example, cancel passes "errorMessage" to replace the record's empty
         * message.
         */
        fun toPayload(vararg extra: Pair<String, Any?>): Map<String, Any?> {
            val payload = linkedMapOf<String, Any?>(
                "taskId" to options.taskId,
                "state" to state,
                "progress" to progress,
                "sentBytes" to sentBytes,
                "totalBytes" to totalBytes,
                "bucket" to options.bucket,
                "objectKey" to options.objectKey,
                "savePath" to options.savePath,
                "etag" to etag,
                "errorCode" to errorCode,
                "errorMessage" to errorMessage
            )
            for ((key, value) in extra) {
                if (value != null) {
                    payload[key] = value
                }
            }
            return payload
        }
    }

    /**
     * Records stay here after a download ends, so a later cancel finds the finished state and
     * returns false.
     */
    private val records = ConcurrentHashMap<String, NativeDownloadTaskRecord>()
    /**
     * Holds ids cancelled since their last accept; only accept removes an id.
     */
    private val cancelledTaskIds = ConcurrentHashMap.newKeySet<String>()

    /** Registers the download as waiting when it is queued, so that a cancel before it runs is known. */
    fun accept(options: NativeDownloadStartOptions) {
        // A repeated start for the same taskId reuses its record, so etag, byte counts and
        // progress carry over until the next transfer updates them.
        // A new run clears an older cancel flag, as the upload scheduler's enqueue does.
        cancelledTaskIds.remove(options.taskId)
        val record = records.getOrPut(options.taskId) {
            NativeDownloadTaskRecord(options = options)
        }
        record.options = options
        record.state = DOWNLOAD_STATE_WAITING
        record.errorCode = ""
        record.errorMessage = ""
        emitState(record)
    }

    fun start(options: NativeDownloadStartOptions) {
        // Cancelled while it waited: cancel has already answered and emitted the event.
        if (options.taskId in cancelledTaskIds) return
        // getValue throws if accept was never called for this taskId, so accept must run first.
        val record = records.getValue(options.taskId)
        runDownload(record)
    }

    /**
     * Returns true only for a known task that is still waiting or downloading, and emits the
     * cancelled event itself; the id's presence in the set then stops handleCancelled from
     * emitting it a second time.
     */
    fun cancel(taskId: String): Boolean {
        val record = records[taskId] ?: return false
        // A finished download has nothing left to cancel.
        if (record.state == DOWNLOAD_STATE_SUCCESS || record.state == DOWNLOAD_STATE_ERROR || record.state == DOWNLOAD_STATE_CANCELLED) return false
        // The flag outlives the state writes of a run that has not reached its transfer yet.
        cancelledTaskIds += taskId
        // Once set, this state makes runDownload's post-transfer check and its catch branch both
        // end the task as cancelled.
        record.state = DOWNLOAD_STATE_CANCELLED
        // false stops the part tasks but keeps the checkpoint and temp file, so a later start
        // with the same inputs resumes.
        runCatching {
            // The hook is still null while the task waits, and runCatching swallows anything the
            // hook throws.
            record.cancelHook?.cancel(false)
        }
        dispatcher.emit(
            "native-download-cancelled",
            record.toPayload("errorMessage" to "下载已取消")
        )
        return true
    }

    private fun runDownload(record: NativeDownloadTaskRecord) {
        val options = record.options
        val actualSavePath = normalizeLocalPath(options.savePath)

        // A blank or whitespace-only savePath normalizes to empty and fails before the state ever
        // becomes downloading.
        if (actualSavePath.isEmpty()) {
            handleFailure(record, "INVALID_SAVE_PATH", "savePath 不能为空")
            return
        }

        // A bare file name has no parent, so nothing is created; the mkdirs result is ignored.
        File(actualSavePath).parentFile?.mkdirs()
        record.state = DOWNLOAD_STATE_DOWNLOADING
        emitState(record)

        try {
            if (isCancelled(options.taskId) || options.taskId in cancelledTaskIds) {
                handleCancelled(record)
                return
            }

            val client = clientManager.getClient(options)
            val input = buildDownloadInput(record, actualSavePath)
            record.cancelHook = input.cancelHook
            // Blocks until the transfer finishes, throwing on failure or when the hook stops it.
            val output = client.downloadFile(input)
            // A cancel that the transfer never saw still ends the download cancelled.
            if (record.state == DOWNLOAD_STATE_CANCELLED) {
                handleCancelled(record)
                return
            }

            handleSuccess(record, output, actualSavePath)
        } catch (e: Throwable) {
            // Any throwable becomes a cancel if either cancel source is set. Otherwise the code
            // and message captured by the part-abort listener win over those derived from the
            // exception; accept clears them, so a retry does not inherit an old code.
            if (record.state == DOWNLOAD_STATE_CANCELLED || isCancelled(options.taskId)) {
                handleCancelled(record)
            } else {
                handleFailure(
                    record,
                    record.errorCode.ifEmpty { resolveNativeUploadErrorCode(e) },
                    record.errorMessage.ifEmpty { e.message ?: "下载失败" }
                )
            }
        } finally {
            // Cleared so that a later cancel never calls into the hook of a transfer that has
            // ended.
            record.cancelHook = null
        }
    }

    private fun buildDownloadInput(
        record: NativeDownloadTaskRecord,
        savePath: String
    ): DownloadFileInput {
        val options = record.options
        val metaOptions = ObjectMetaRequestOptions().apply {
            if (options.headers.isNotEmpty()) {
                // The headers are copied into a new HashMap rather than handed over.
                setHeaders(HashMap(options.headers))
            }

            if (options.rangeStart != null || options.rangeEnd != null) {
                // A missing bound gets a default, so rangeEnd=999 alone gives (0, 999) and
                // rangeStart=100 alone gives (100, -1).
                setRange(
                    options.rangeStart ?: 0L,
                    options.rangeEnd ?: -1L
                )
            }

            options.ifMatch?.let { setIfMatch(it) }
            options.ifNoneMatch?.let { setIfNoneMatch(it) }

            // Blank or unparseable dates yield null, and the condition is then dropped instead of
            // failing the download.
            parseDate(options.ifModifiedSince)?.let { setIfModifiedSince(it) }
            parseDate(options.ifUnmodifiedSince)?.let { setIfUnmodifiedSince(it) }
        }

        // This path is "" when no Context is available, and it is passed to the SDK unchanged.
        val checkpointFile = resolveCheckpointFile(
            taskId = options.taskId,
            bucket = options.bucket,
            objectKey = options.objectKey,
            savePath = savePath
        )
        record.checkpointFile = checkpointFile

        return DownloadFileInput()
            .setBucket(options.bucket)
            .setKey(options.objectKey)
            .setVersionID(options.versionId)
            .setOptions(metaOptions)
            .setFilePath(savePath)
            .setTempFilePath("$savePath.part")
            .setEnableCheckpoint(true)
            .setCheckpointFile(checkpointFile)
            .setPartSize(DOWNLOAD_PART_SIZE)
            .setTaskNum(DOWNLOAD_TASK_NUM)
            .setDataTransferListener(createProgressListener(record))
            .setDownloadEventListener(createDownloadEventListener(record))
            .setCancelHook(true)
    }

    private fun createProgressListener(record: NativeDownloadTaskRecord): DataTransferListener {
        return DataTransferListener { status: DataTransferStatus ->
            // The SDK arms the hook just before the transfer's first event and ignores a cancel
            // made earlier, so a cancel made then reaches the transfer from here.
            if (record.options.taskId in cancelledTaskIds) record.cancelHook?.cancel(false)
            // A non-positive total from the SDK keeps the last known total, and a negative count
            // is clamped to 0; for example, 5 MiB of 20 MiB gives progress 25.
            val totalBytes = if (status.totalBytes > 0L) {
                status.totalBytes
            } else {
                record.totalBytes
            }
            val consumedBytes = status.consumedBytes.coerceAtLeast(0L)

            record.totalBytes = totalBytes
            record.sentBytes = consumedBytes
            record.progress = calculateProgress(consumedBytes, totalBytes)

            dispatcher.emitProgress(
                "native-download-progress",
                record.options.taskId,
                record.toPayload()
            )
        }
    }

    private fun createDownloadEventListener(record: NativeDownloadTaskRecord): DownloadEventListener {
        return DownloadEventListener { event ->
            if (event.downloadEventType == DownloadEventType.DownloadEventDownloadPartAborted) {
                // A part that fails for good (access denied, object missing) aborts the download;
                // its code and message are kept for the failure that the exception which follows
                // reports.
                event.tosException?.let {
                    record.errorCode = resolveNativeUploadErrorCode(it)
                    record.errorMessage = it.message ?: "下载失败"
                }
            }
        }
    }

    private fun handleSuccess(
        record: NativeDownloadTaskRecord,
        output: DownloadFileOutput,
        savePath: String
    ) {
        record.state = DOWNLOAD_STATE_SUCCESS
        record.progress = 100
        // Byte counts are made to show completion: with total 8 and sent 6, sentBytes becomes 8.
        record.sentBytes = record.totalBytes.coerceAtLeast(record.sentBytes)
        record.etag = output.etag ?: ""

        Log.d(
            TAG,
            "download success taskId=${record.options.taskId}, savePath=$savePath"
        )

        dispatcher.emit("native-download-state", record.toPayload())
        dispatcher.emit(
            "native-download-complete",
            record.toPayload(
                "success" to true,
                "savePath" to savePath
            )
        )

        // The checkpoint is removed only on success, while failure and cancel keep it for resume;
        // a blank path (no Context) is skipped.
        deleteFileQuietly(record.checkpointFile)
    }

    /**
     * Only the cancelled event is emitted, and only when cancel has not emitted it already; no
     * native-download-state event follows.
     */
    private fun handleCancelled(record: NativeDownloadTaskRecord) {
        // errorCode is cleared so that a code captured from an aborted part is not reported with
        // the cancel.
        record.state = DOWNLOAD_STATE_CANCELLED
        record.errorCode = ""
        record.errorMessage = "下载已取消"

        // When the run learned of the cancel only through isCancelled, the id is not in the set,
        // so the event is emitted here.
        if (record.options.taskId in cancelledTaskIds) return
        dispatcher.emit(
            "native-download-cancelled",
            record.toPayload("errorMessage" to "下载已取消")
        )
    }

    private fun handleFailure(
        record: NativeDownloadTaskRecord,
        errorCode: String,
        message: String
    ) {
        record.state = DOWNLOAD_STATE_ERROR
        record.errorCode = errorCode
        record.errorMessage = message

        Log.w(
            TAG,
            "download failed taskId=${record.options.taskId}, code=$errorCode, message=$message"
        )

        // The state event carries the new error fields, and the error event repeats the code and
        // message explicitly.
        dispatcher.emit("native-download-state", record.toPayload())
        dispatcher.emit(
            "native-download-error",
            record.toPayload(
                "errorCode" to errorCode,
                "errorMessage" to message
            )
        )
    }

    private fun emitState(record: NativeDownloadTaskRecord) {
        dispatcher.emit("native-download-state", record.toPayload())
    }

    private fun resolveCheckpointFile(
        taskId: String,
        bucket: String,
        objectKey: String,
        savePath: String
    ): String {
        val context = contextProvider() ?: return ""
        val baseDir = File(context.cacheDir, "native-upload-engine/checkpoints/download")
        baseDir.mkdirs()

        // The MD5 of bucket, key, path and taskId means a change to any of them yields a new file,
        // so a resume happens only with identical inputs.
        val storageKey = hash("$bucket|$objectKey|$savePath|$taskId")
        return File(baseDir, "${sanitizeFileName(taskId)}_$storageKey.download").absolutePath
    }

    private fun normalizeLocalPath(localPath: String): String {
        val trimmedPath = localPath.trim()
        return if (trimmedPath.startsWith("file://")) {
            Uri.parse(trimmedPath).path ?: trimmedPath.removePrefix("file://")
        } else {
            trimmedPath
        }
    }

    private fun parseDate(value: String?): Date? {
        val dateText = value?.trim().orEmpty()
        if (dateText.isEmpty()) {
            return null
        }

        DATE_PATTERNS.forEach { pattern ->
            try {
                // A new formatter is made on each attempt, and the return exits parseDate itself
                // because forEach is inline.
                val formatter = SimpleDateFormat(pattern, Locale.US)
                formatter.timeZone = TimeZone.getTimeZone("UTC")
                return formatter.parse(dateText)
            } catch (_: ParseException) {
            }
        }
        return null
    }

    private fun sanitizeFileName(name: String): String {
        // Backslash, slash, colon, star, question mark, quote, angle brackets and pipe each become
        // an underscore, so "a/b:c" gives "a_b_c"; an empty result becomes "unknown_file".
        val normalized = name.replace(Regex("[\\\\/:*?\"<>|]"), "_").trim()
        return normalized.ifEmpty { "unknown_file" }
    }

    private fun hash(value: String): String {
        val bytes = MessageDigest.getInstance("MD5").digest(value.toByteArray(Charsets.UTF_8))
        // Each byte formats as two lowercase hex digits, including negative bytes, giving 32
        // characters in total.
        return bytes.joinToString(separator = "") { byte ->
            "%02x".format(byte)
        }
    }

    private fun deleteFileQuietly(path: String?) {
        if (path.isNullOrBlank()) {
            return
        }

        runCatching {
            // The delete result is ignored and any exception is swallowed.
            File(path).delete()
        }
    }

    private fun calculateProgress(sentBytes: Long, totalBytes: Long): Int {
        if (totalBytes <= 0L) {
            return 0
        }
        // The percentage is floored and clamped, so 3 of 7 bytes gives 300/7 = 42.
        return ((sentBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
    }
}
