/*
 * Runs one upload task from start to finish. It takes the stored record through optional image
 * compression, then PROCESSING, then the uploader, and ends in SUCCESS, ERROR or CANCELLED. It
 * checks the scheduler's cancellation flag before compression, before processing, after the upload
 * returns and after a failure. Each step works on the record returned by the state service, so a
 * later step sees the fields set by an earlier one.
 */
package cn.raltania.nativeuploadengine

import android.util.Log

class NativeUploadRecordRunner(
    private val repository: NativeUploadTaskRepository,
    private val stateService: NativeUploadTaskStateService,
    private val scheduler: NativeUploadScheduler,
    private val uploader: NativeUploadTosUploader,
    private val imagePreprocessor: NativeUploadImagePreprocessor
) {
    fun run(
        taskId: String,
        options: NativeUploadStartOptions,
        taskOptions: NativeUploadStartTaskOptions
    ) {
        val startedAt = System.currentTimeMillis()
        // A task missing from the repository ends the run with no state change and no log.
        val originalRecord = repository.get(taskId) ?: return
        var record = originalRecord
        Log.d(
            TAG,
            "run start taskId=${taskId}, mediaType=${record.mediaType}, isKms=${taskOptions.isKms}, thread=${Thread.currentThread().name}"
        )
        // A task cancelled before it starts is marked CANCELLED without compressing or uploading.
        if (scheduler.isCancelled(taskId)) {
            stateService.transition(record, NativeUploadState.CANCELLED) {
                it.copy(errorMessage = "上传已取消")
            }
            return
        }

        if (options.compressImage && record.mediaType == "image") {
            val compressingStartedAt = System.currentTimeMillis()
            // If the state service refuses COMPRESSING (returns null), the run stops here and no
            // upload is made.
            record = stateService.transition(record, NativeUploadState.COMPRESSING) ?: return
            // If compression throws, the error is swallowed and the upload goes on with the
            // uncompressed record.
            record = runCatching { imagePreprocessor.compress(record) }.getOrDefault(record)
            Log.d(
                TAG,
                "run compress finish taskId=${taskId}, durationMs=${System.currentTimeMillis() - compressingStartedAt}, thread=${Thread.currentThread().name}"
            )
            // If the move back to WAITING is refused, the compressed record is still kept and used
            // for processing.
            record = stateService.transition(record, NativeUploadState.WAITING) ?: record
        }

        if (scheduler.isCancelled(taskId)) {
            stateService.transition(record, NativeUploadState.CANCELLED) {
                it.copy(errorMessage = "上传已取消")
            }
            return
        }

        // A refused PROCESSING transition ends the run before the uploader is called.
        val processingRecord = stateService.transition(record, NativeUploadState.PROCESSING) ?: return
        try {
            val uploadStartedAt = System.currentTimeMillis()
            val uploadedRecord = uploader.upload(processingRecord, options, taskOptions)
            Log.d(
                TAG,
                "run upload finish taskId=${taskId}, durationMs=${System.currentTimeMillis() - uploadStartedAt}, thread=${Thread.currentThread().name}"
            )
            if (scheduler.isCancelled(taskId)) {
                // The record is re-read so the cancelled state keeps any fields stored during the
                // upload. The processing record is used only if the task is no longer stored.
                stateService.transition(repository.get(taskId) ?: processingRecord, NativeUploadState.CANCELLED) {
                    it.copy(errorMessage = "上传已取消")
                }
                return
            }
            // The transition to SUCCESS starts from the processing state, not the uploader's returned state.
            stateService.transition(
                uploadedRecord.copy(state = processingRecord.state),
                NativeUploadState.SUCCESS
            ) { uploadedRecord }
            Log.d(
                TAG,
                "run finish taskId=${taskId}, durationMs=${System.currentTimeMillis() - startedAt}, thread=${Thread.currentThread().name}"
            )
        } catch (throwable: Throwable) {
            // Catching Throwable covers Errors too. A failure caused by a cancellation is recorded
            // as CANCELLED, not ERROR.
            if (scheduler.isCancelled(taskId)) {
                stateService.transition(repository.get(taskId) ?: processingRecord, NativeUploadState.CANCELLED) {
                    it.copy(errorMessage = "上传已取消")
                }
                return
            }
            // Every failure is marked retryable, and a missing exception message falls back to a
            // fixed text.
            // The stored record carries the staging and checkpoint paths saved during the upload.
            stateService.transition(repository.get(taskId) ?: processingRecord, NativeUploadState.ERROR) {
                it.copy(
                    errorCode = resolveNativeUploadErrorCode(throwable),
                    errorMessage = throwable.message ?: "上传失败",
                    retryable = true
                )
            }
            Log.w(
                TAG,
                "run failed taskId=${taskId}, durationMs=${System.currentTimeMillis() - startedAt}, error=${throwable.message}, thread=${Thread.currentThread().name}",
                throwable
            )
        }
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
    }
}
