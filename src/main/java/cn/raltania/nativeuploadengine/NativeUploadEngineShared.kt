/*
 * Holds one engine per process, shared by every module instance. The repository and dispatcher
 * feed the state service; the scheduler runs uploads on the shared upload pool with those
 * services; the use cases wrap the scheduler, client manager and executors for the module to call.
 * appContext is written by the module and read lazily by the downloader through its provider
 * lambda, which is why it is volatile.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.util.Log
import java.util.concurrent.atomic.AtomicBoolean

internal object NativeUploadEngineShared {
    @Volatile
    var appContext: Context? = null

    val repository = NativeUploadTaskRepository()
    val dispatcher = NativeUploadEventDispatcher()
    val executors = NativeUploadExecutors()
    val stateService = NativeUploadTaskStateService(repository, dispatcher)
    val clientManager = NativeUploadTosClientManager()
    val concurrencyPolicy = NativeUploadConcurrencyPolicy()
    /**
     * The upload pool has two threads, the same as maxConcurrency.
     */
    val scheduler = NativeUploadScheduler(
        uploadExecutor = executors.upload,
        repository = repository,
        stateService = stateService,
        concurrencyPolicy = concurrencyPolicy,
        maxConcurrency = 2,
    )
    /**
     * The downloader reads the context each time through the lambda, so it sees the latest
     * appContext rather than the value at construction.
     */
    val downloader = NativeDownloadTosDownloader(
        clientManager = clientManager,
        dispatcher = dispatcher,
        contextProvider = { appContext },
        isCancelled = { false },
    )
    val createTasksUseCase = NativeUploadCreateTasksUseCase(
        repository = repository,
        dispatcher = dispatcher,
        executors = executors,
    )
    val startTasksUseCase = NativeUploadStartTasksUseCase(
        repository = repository,
        dispatcher = dispatcher,
        stateService = stateService,
        scheduler = scheduler,
        concurrencyPolicy = concurrencyPolicy,
        clientManager = clientManager,
    )
    val downloadFilesUseCase = NativeDownloadFilesUseCase(
        dispatcher = dispatcher,
        executors = executors,
        downloader = downloader,
    )

    /**
     * Stays true after the first trigger, even if the cleanup later fails, so a failed cleanup is
     * not attempted again in the same process.
     */
    private val orphanCleanupStarted = AtomicBoolean(false)

    /**
     * Runs the orphan file cleanup once per process on the shared disk executor.
     */
    fun triggerOrphanCleanupIfNeeded(context: Context) {
        // compareAndSet lets only the first caller across all threads schedule the cleanup; every
        // later call just logs and returns.
        if (!orphanCleanupStarted.compareAndSet(false, true)) {
            Log.d(
                "NativeUploadEngine",
                "triggerOrphanCleanupIfNeeded skipped reason=already_started contextHash=${System.identityHashCode(context)}",
            )
            return
        }
        Log.d(
            "NativeUploadEngine",
            "triggerOrphanCleanupIfNeeded start contextHash=${System.identityHashCode(context)}",
        )
        // Runs on the companion disk executor rather than an instance pool, so
        // NativeUploadExecutors.shutdown does not stop it. Any exception is logged instead of
        // being thrown into the executor.
        NativeUploadExecutors.disk.execute {
            Log.d("NativeUploadEngine", "triggerOrphanCleanupIfNeeded execute thread=${Thread.currentThread().name}")
            runCatching {
                NativeUploadOrphanCleanupManager(
                    context = context,
                    repository = repository,
                ).cleanup()
            }.onFailure { error ->
                Log.w("NativeUploadEngine", "cleanup orphan files failed: ${error.message}", error)
            }
        }
    }
}
