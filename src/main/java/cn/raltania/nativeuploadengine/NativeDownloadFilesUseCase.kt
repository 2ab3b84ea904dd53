/*
 * Starts a batch of downloads: each task is first registered with the downloader on the calling
 * thread and then run on the upload executor. Every task is reported as accepted at once.
 */
package cn.raltania.nativeuploadengine

class NativeDownloadFilesUseCase(
    private val dispatcher: NativeUploadEventDispatcher,
    private val executors: NativeUploadExecutors,
    private val downloader: NativeDownloadTosDownloader
) {
    fun start(tasks: List<NativeDownloadStartOptions>): NativeDownloadStartResult {
        if (tasks.isEmpty()) {
            return NativeDownloadStartResult.Error("下载任务为空", "EMPTY_DOWNLOAD_TASKS")
        }
        tasks.forEach { options ->
            downloader.accept(options)
            executors.upload.execute {
                downloader.start(options)
            }
        }
        return NativeDownloadStartResult.Accepted(
            tasks.map { mapOf("taskId" to it.taskId, "accepted" to true) }
        )
    }
}
