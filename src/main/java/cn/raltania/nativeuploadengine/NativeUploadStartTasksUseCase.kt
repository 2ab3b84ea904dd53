/*
 * Starts a batch of upload tasks. It first checks the storage credentials in the options. It then
 * builds one shared uploader and runner for the call. Each requested task gets its bucket and
 * object key applied, is moved to WAITING and is handed to the scheduler as a job. Ids with no
 * stored record or no per-task overrides are skipped. A blank object key marks the task as ERROR
 * and reports it through the dispatcher instead of queuing it.
 */
package cn.raltania.nativeuploadengine

import android.content.Context

class NativeUploadStartTasksUseCase(
    private val repository: NativeUploadTaskRepository,
    private val dispatcher: NativeUploadEventDispatcher,
    private val stateService: NativeUploadTaskStateService,
    private val scheduler: NativeUploadScheduler,
    private val concurrencyPolicy: NativeUploadConcurrencyPolicy,
    private val clientManager: NativeUploadTosClientManager
) {
    fun start(context: Context, options: NativeUploadStartOptions): NativeUploadStartResult {
        // Any blank credential rejects the whole call before any task is touched or any helper is
        // built.
        if (
            options.bucket.isBlank() ||
            options.endpoint.isBlank() ||
            options.region.isBlank() ||
            options.accessKey.isBlank() ||
            options.secretKey.isBlank() ||
            options.securityToken.isBlank()
        ) {
            return NativeUploadStartResult.Error("TOS 上传参数不完整", "INVALID_TOS_OPTIONS")
        }

        // These helpers are created once per start call, and every job queued below shares them.
        val stagingManager = NativeUploadStagingManager(context)
        val imagePreprocessor = NativeUploadImagePreprocessor(context)
        // The callbacks send byte progress to the state service, let the scheduler report
        // cancellation and save prepared records through the repository.
        val tosUploader = NativeUploadTosUploader(
            stagingManager = stagingManager,
            clientManager = clientManager,
            uploadProgress = { taskId, uploadedBytes, totalBytes ->
                stateService.updateUploadProgress(taskId, uploadedBytes, totalBytes)
            },
            isCancelled = scheduler::isCancelled,
            persistPreparedRecord = repository::upsert
        )
        val runner = NativeUploadRecordRunner(
            repository,
            stateService,
            scheduler,
            tosUploader,
            imagePreprocessor
        )
        // Ids without a stored record or without an entry in options.tasks are skipped silently,
        // with no event and no state change.
        options.taskIds.forEach { taskId ->
            val record = repository.get(taskId) ?: return@forEach
            val overrides = options.tasks[taskId] ?: return@forEach
            if (overrides.objectKey.isBlank()) {
                // The error record is saved first, and the saved copy, with its new updatedAt, is
                // emitted as the event payload.
                dispatcher.emit(
                    "native-upload-error",
                    repository.upsert(
                        record.copy(
                            state = NativeUploadState.ERROR,
                            errorCode = "INVALID_OBJECT_KEY",
                            errorMessage = "objectKey 不能为空"
                        )
                    ).toJson().toMap()
                )
                return@forEach
            }
            // The bucket, key and KMS flag are applied and stale error fields are cleared during
            // the move to WAITING. A null result leaves the task unqueued.
            val queuedRecord = stateService.transition(record, NativeUploadState.WAITING) { current ->
                current.copy(
                    bucket = options.bucket,
                    objectKey = overrides.objectKey,
                    isKms = overrides.isKms,
                    errorCode = "",
                    errorMessage = ""
                )
            } ?: return@forEach
            // The job runs later on the scheduler, and the lambda captures this call's options and
            // overrides.
            scheduler.enqueue(
                NativeUploadScheduler.UploadJob(
                    queuedRecord.taskId,
                    concurrencyPolicy.resolve(queuedRecord, overrides)
                ) {
                    runner.run(queuedRecord.taskId, options, overrides)
                }
            )
        }
        // All requested ids are echoed back, including ones skipped above.
        return NativeUploadStartResult.Accepted(options.taskIds, scheduler.snapshot())
    }
}
