/*
 * Uploads one task record's file to a TOS bucket and returns a copy of the record marked SUCCESS
 * with bucket, key, URL and ETag filled in. `upload` picks one of three paths: a single streamed
 * putObject, the SDK's checkpointed uploadFile on a staged copy, or a multipart upload driven part
 * by part for KMS tasks that are videos or large. A record changed by staging or by adding a
 * checkpoint path goes to persistPreparedRecord before any bytes are sent. Progress leaves through
 * the uploadProgress callback, and cancellation is polled through isCancelled. A top-level helper
 * turns thrown errors into a short code string.
 */
package cn.raltania.nativeuploadengine

import android.util.Log
import com.volcengine.tos.TOSV2
import com.volcengine.tos.TosClientException
import com.volcengine.tos.comm.event.DataTransferListener
import com.volcengine.tos.model.`object`.AbortMultipartUploadInput
import com.volcengine.tos.model.`object`.CancelHook
import com.volcengine.tos.model.`object`.CompleteMultipartUploadV2Input
import com.volcengine.tos.model.`object`.CreateMultipartUploadInput
import com.volcengine.tos.model.`object`.ObjectMetaRequestOptions
import com.volcengine.tos.model.`object`.PutObjectInput
import com.volcengine.tos.model.`object`.UploadFileV2Input
import com.volcengine.tos.model.`object`.UploadPartV2Input
import com.volcengine.tos.model.`object`.UploadedPartV2
import com.volcengine.tos.TosServerException
import com.volcengine.tos.TosException
import java.io.File
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.min

/**
 * The callbacks are keyed by taskId; by default isCancelled never reports a cancel and
 * persistPreparedRecord does nothing.
 */
class NativeUploadTosUploader(
    private val stagingManager: NativeUploadStagingManager,
    private val clientManager: NativeUploadTosClientManager,
    private val uploadProgress: (taskId: String, uploadedBytes: Long, totalBytes: Long) -> Unit,
    private val isCancelled: (taskId: String) -> Boolean = { false },
    private val persistPreparedRecord: (NativeUploadTaskRecord) -> Unit = {},
) {
    // KMS tasks never take the uploadFile path: they go multipart when shouldUseManualMultipart
    // holds, else putObject. Non-KMS tasks go through uploadFile when a valid staged file exists
    // or the staging manager asks for staging, else putObject. For example, a KMS video goes
    // multipart, and a small non-KMS file that needs no staging is streamed by putObject.
    fun upload(
        record: NativeUploadTaskRecord,
        options: NativeUploadStartOptions,
        taskOptions: NativeUploadStartTaskOptions
    ): NativeUploadTaskRecord {
        val client = clientManager.getClient(options)
        val stagedFileReady = stagingManager.hasValidStagedFile(record)
        val preferManualMultipart = taskOptions.isKms &&
            shouldUseManualMultipart(record, stagedFileReady)
        val shouldStageFile = !taskOptions.isKms &&
            (stagedFileReady || stagingManager.shouldStage(record))
        if (!preferManualMultipart && !shouldStageFile) {
            return putObject(client, record, options, taskOptions)
        }
        // A valid staged file is reused as is; otherwise stage produces the record that the chosen
        // path reads its stagingPath from.
        val preparedRecord = if (stagedFileReady) record else stagingManager.stage(record)
        // The records are compared by equality, so an unchanged record, such as a resumed task
        // whose staged file is still valid, is not written again.
        if (preparedRecord != record) {
            persistPreparedRecord(preparedRecord)
        }
        return if (preferManualMultipart) {
            manualMultipartUpload(client, preparedRecord, options, taskOptions)
        } else {
            uploadFile(client, preparedRecord, options, taskOptions)
        }
    }

    // Sends the whole stream in one request and reports record.size as the byte count; this path
    // calls uploadProgress nowhere, and `use` closes the stream on success or failure.
    private fun putObject(
        client: TOSV2,
        record: NativeUploadTaskRecord,
        options: NativeUploadStartOptions,
        taskOptions: NativeUploadStartTaskOptions
    ): NativeUploadTaskRecord {
        Log.d(TAG, "putObject start taskId=${record.taskId}, size=${record.size}${taskOptions.isKms}")
        stagingManager.openUploadStream(record).use { input ->
            val output = client.putObject(
                PutObjectInput()
                    .setBucket(options.bucket)
                    .setKey(taskOptions.objectKey)
                    .setOptions(buildOptions(record.mimeType, taskOptions.headers))
                    .setContent(input)
                    .setContentLength(record.size)
            )
            Log.d(TAG, "putObject success taskId=${record.taskId}")
            return record.copy(
                state = NativeUploadState.SUCCESS,
                sentBytes = record.size,
                totalBytes = record.size,
                bucket = options.bucket,
                objectKey = taskOptions.objectKey,
                url = buildObjectUrl(options, taskOptions.objectKey),
                etag = output.etag.orEmpty(),
                progress = 100,
                isKms = taskOptions.isKms
            )
        }
    }

    // The checkpoint path is stored and persisted before the transfer starts, so the record names
    // the checkpoint file that the SDK writes to.
    private fun uploadFile(
        client: TOSV2,
        record: NativeUploadTaskRecord,
        options: NativeUploadStartOptions,
        taskOptions: NativeUploadStartTaskOptions
    ): NativeUploadTaskRecord {
        val checkpointFile = stagingManager.checkpointFile(record)
        val stagedRecord = if (record.checkpointPath == checkpointFile) {
            record
        } else {
            record.copy(checkpointPath = checkpointFile)
        }
        if (stagedRecord != record) {
            persistPreparedRecord(stagedRecord)
        }
        // The staged file's length on disk, not record.size, sets the part size, the task count
        // and the reported byte counts.
        val uploadFile = File(stagedRecord.stagingPath)
        Log.d(TAG, "uploadFile start taskId=${record.taskId}, size=${uploadFile.length()}${taskOptions.isKms}")
        val input = UploadFileV2Input()
                .setBucket(options.bucket)
                .setKey(taskOptions.objectKey)
                .setOptions(buildOptions(stagedRecord.mimeType, taskOptions.headers))
                .setFilePath(uploadFile.absolutePath)
                .setEnableCheckpoint(true)
                .setCheckpointFile(checkpointFile)
                .setPartSize(resolvePartSize(uploadFile.length()))
                .setTaskNum(resolveTaskNum(uploadFile.length()))
                .setCancelHook(true)
        // The listener is attached after the input is built so that it can take the input's own
        // cancel hook.
        val output = client.uploadFile(input.setDataTransferListener(createProgressListener(stagedRecord.taskId, input.cancelHook)))
        Log.d(TAG, "uploadFile success taskId=${stagedRecord.taskId}")
        return stagedRecord.copy(
            state = NativeUploadState.SUCCESS,
            checkpointPath = checkpointFile,
            sentBytes = uploadFile.length(),
            totalBytes = uploadFile.length(),
            bucket = options.bucket,
            objectKey = taskOptions.objectKey,
            url = output.location.orEmpty().ifBlank { buildObjectUrl(options, taskOptions.objectKey) },
            etag = output.etag.orEmpty(),
            progress = 100,
            isKms = taskOptions.isKms
        )
    }

    // Creates a multipart upload, sends the staged file in byte ranges one part at a time, then
    // completes it; any failure after creation aborts the upload and rethrows the original error.
    private fun manualMultipartUpload(
        client: TOSV2,
        record: NativeUploadTaskRecord,
        options: NativeUploadStartOptions,
        taskOptions: NativeUploadStartTaskOptions
    ): NativeUploadTaskRecord {
        val source = File(record.stagingPath)
        val totalSize = source.length()
        val partSize = resolvePartSize(totalSize)
        val createOptions = buildOptions(record.mimeType, taskOptions.headers)
        // Create gets every header, while each part gets the headers minus the
        // server-side-encryption ones listed in the companion object.
        val uploadPartOptions = buildOptions(record.mimeType, filterUploadPartHeaders(taskOptions.headers))
        Log.d(
            TAG,
            "manualMultipartUpload start taskId=${record.taskId}, size=$totalSize, partSize=$partSize, hasKmsHeaders=${taskOptions.headers.isNotEmpty()}"
        )
        // This call sits outside the try, so if it fails the error propagates with no abort call.
        val multipartUpload = client.createMultipartUpload(
            CreateMultipartUploadInput()
                .setBucket(options.bucket)
                .setKey(taskOptions.objectKey)
                .setOptions(createOptions)
        )
        val uploadedParts = mutableListOf<UploadedPartV2>()
        var offset = 0L
        var partNumber = 1
        try {
            while (offset < totalSize) {
                // Cancellation is thrown as a TosClientException, which the catch below turns into
                // an abort and which resolveNativeUploadErrorCode maps to TOS_CLIENT_ERROR.
                if (Thread.currentThread().isInterrupted || isCancelled(record.taskId)) {
                    throw TosClientException("upload cancelled", null)
                }
                // Only the last part can be short: a 45 MiB file with 8 MiB parts sends parts 1 to
                // 5 at 8 MiB and part 6 at 5 MiB.
                val currentPartSize = min(partSize, totalSize - offset)
                Log.d(
                    TAG,
                    "manualMultipartUpload part start taskId=${record.taskId}, partNumber=$partNumber, partSize=$currentPartSize"
                )
                BoundedFileInputStream(source, offset, currentPartSize).use { input ->
                    val partOutput = client.uploadPart(
                        UploadPartV2Input()
                            .setBucket(options.bucket)
                            .setKey(taskOptions.objectKey)
                            .setUploadID(multipartUpload.uploadID)
                            .setPartNumber(partNumber)
                            .setOptions(uploadPartOptions)
                            .setContent(input)
                            .setContentLength(currentPartSize)
                    )
                    // Part numbers and ETags are kept in upload order, and completeMultipartUpload
                    // uses that list to assemble the object.
                    uploadedParts += UploadedPartV2()
                        .setPartNumber(partNumber)
                        .setEtag(partOutput.etag)
                }
                // Checking again after the part finishes stops a cancel made during that part from
                // going on to the next part or to completion.
                if (Thread.currentThread().isInterrupted || isCancelled(record.taskId)) {
                    throw TosClientException("upload cancelled", null)
                }
                Log.d(TAG, "manualMultipartUpload part success taskId=${record.taskId}, partNumber=$partNumber")
                offset += currentPartSize
                partNumber += 1
                // Progress moves only when a whole part is done, so it rises in steps of one part
                // size.
                uploadProgress(record.taskId, offset, totalSize)
            }

            Log.d(TAG, "manualMultipartUpload complete start taskId=${record.taskId}, partCount=${uploadedParts.size}")
            // With an empty file the loop never runs and completion is requested with an empty
            // part list.
            val completeOutput = client.completeMultipartUpload(
                CompleteMultipartUploadV2Input()
                    .setBucket(options.bucket)
                    .setKey(taskOptions.objectKey)
                    .setUploadID(multipartUpload.uploadID)
                    .setUploadedParts(uploadedParts)
            )
            Log.d(TAG, "manualMultipartUpload complete success taskId=${record.taskId}")
            return record.copy(
                state = NativeUploadState.SUCCESS,
                sentBytes = totalSize,
                totalBytes = totalSize,
                bucket = options.bucket,
                objectKey = taskOptions.objectKey,
                url = completeOutput.location.orEmpty()
                    .ifBlank { buildObjectUrl(options, taskOptions.objectKey) },
                etag = completeOutput.etag.orEmpty(),
                progress = 100,
                isKms = taskOptions.isKms
            )
        } catch (error: Throwable) {
            Log.w(
                TAG,
                "manualMultipartUpload failed taskId=${record.taskId}, code=${resolveNativeUploadErrorCode(error)}, message=${error.message}",
                error
            )
            // An abort failure is swallowed so the caller sees the error that broke the upload,
            // not the abort's.
            runCatching {
                client.abortMultipartUpload(
                    AbortMultipartUploadInput()
                        .setBucket(options.bucket)
                        .setKey(taskOptions.objectKey)
                        .setUploadID(multipartUpload.uploadID)
                )
            }
            throw error
        }
    }

    private fun createProgressListener(taskId: String, cancelHook: CancelHook): DataTransferListener = DataTransferListener { status ->
        // The SDK arms the hook just before the transfer's first event and ignores a cancel made
        // earlier, so the cancel that the scheduler records reaches the transfer from here. The
        // SDK's abort throws before it reaches the server, but still stops the part tasks.
        if (isCancelled(taskId)) runCatching { cancelHook.cancel(true) }
        // Negative counts are clamped to zero before they reach uploadProgress.
        val total = status.totalBytes.coerceAtLeast(0L)
        val consumed = status.consumedBytes.coerceAtLeast(0L)
        uploadProgress(taskId, consumed, total)
    }

    // The content type is set only for a non-blank MIME type, and headers are passed as a new
    // HashMap, not the caller's map.
    private fun buildOptions(mimeType: String, headers: Map<String, String>): ObjectMetaRequestOptions {
        val options = ObjectMetaRequestOptions()
        if (mimeType.isNotBlank()) {
            options.setContentType(mimeType)
        }
        if (headers.isNotEmpty()) {
            options.setHeaders(HashMap(headers))
        }
        return options
    }

    // Header names are lowercased before the lookup, so the lowercase set matches them whatever
    // their case.
    private fun filterUploadPartHeaders(headers: Map<String, String>): Map<String, String> {
        if (headers.isEmpty()) {
            return emptyMap()
        }
        return headers.filterKeys { key ->
            key.lowercase(Locale.getDefault()) !in UPLOAD_PART_UNSUPPORTED_HEADERS
        }
    }

    // True for every video, for a declared size of at least 32 MiB, or for a ready staged file of
    // at least 32 MiB on disk; a record that declares 0 bytes but has a valid 40 MiB staged file
    // still qualifies.
    private fun shouldUseManualMultipart(record: NativeUploadTaskRecord, stagedFileReady: Boolean): Boolean {
        if (record.mediaType == "video") {
            return true
        }
        if (record.size >= MANUAL_MULTIPART_MIN_SIZE) {
            return true
        }
        return stagedFileReady && record.stagingPath.isNotBlank() && File(record.stagingPath).length() >= MANUAL_MULTIPART_MIN_SIZE
    }

    // Builds a virtual-host style https URL of the form bucket.endpoint/key, dropping any http or
    // https prefix and trailing slashes from the endpoint.
    private fun buildObjectUrl(options: NativeUploadStartOptions, objectKey: String): String {
        val endpoint = options.endpoint
            .trim()
            .removePrefix("https://")
            .removePrefix("http://")
            .trimEnd('/')
        // Each segment is encoded on its own so the slashes stay, and "+" becomes "%20": "a
        // b/c.jpg" becomes "a%20b/c.jpg".
        val safeKey = objectKey.split('/').joinToString("/") { segment ->
            URLEncoder.encode(segment, "UTF-8").replace("+", "%20")
        }
        return "https://${options.bucket}.$endpoint/$safeKey"
    }

    // Files of at least 512 MiB use 32 MiB parts, files of at least 128 MiB use 20 MiB parts, and
    // smaller files use 8 MiB; a 600 MiB file therefore takes 19 parts.
    private fun resolvePartSize(totalSize: Long): Long = when {
        totalSize >= 512L * 1024L * 1024L -> 32L * 1024L * 1024L
        totalSize >= 128L * 1024L * 1024L -> 20L * 1024L * 1024L
        else -> 8L * 1024L * 1024L
    }

    // Both upper branches return 2, so every file of at least 64 MiB gets two tasks and smaller
    // files get one.
    private fun resolveTaskNum(totalSize: Long): Int = when {
        totalSize >= 512L * 1024L * 1024L -> 2
        totalSize >= 64L * 1024L * 1024L -> 2
        else -> 1
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
        private const val MANUAL_MULTIPART_MIN_SIZE = 32L * 1024L * 1024L
        private val UPLOAD_PART_UNSUPPORTED_HEADERS = setOf(
            "x-tos-server-side-encryption",
            "x-tos-server-side-encryption-kms-key-id",
        )
    }
}

/**
 * Branches are tried in order and the first match wins; client errors get a fixed code, server and
 * other TOS errors give their own code, and any other throwable gives its class name.
 */
fun resolveNativeUploadErrorCode(error: Throwable): String = when (error) {
    is TosServerException -> error.code
    is TosClientException -> "TOS_CLIENT_ERROR"
    is TosException -> error.code
    else -> error.javaClass.simpleName
}
