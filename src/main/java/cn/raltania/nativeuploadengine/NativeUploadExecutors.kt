/*
 * Provides a separate fixed-size thread pool for each stage of the upload pipeline. shutdown stops
 * only the instance pools; the companion disk executor is shared by all instances and keeps
 * running.
 */
package cn.raltania.nativeuploadengine

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class NativeUploadExecutors {
    val parse: ExecutorService = Executors.newFixedThreadPool(2)
    val preview: ExecutorService = Executors.newFixedThreadPool(2)
    val imagePreprocess: ExecutorService = Executors.newFixedThreadPool(2)
    val videoPreprocess: ExecutorService = Executors.newSingleThreadExecutor()
    val staging: ExecutorService = Executors.newSingleThreadExecutor()
    val upload: ExecutorService = Executors.newFixedThreadPool(2)
    val event: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * shutdownNow interrupts running work and discards queued tasks in every instance pool.
     */
    fun shutdown() {
        listOf(parse, preview, imagePreprocess, videoPreprocess, staging, upload, event).forEach { executor ->
            executor.shutdownNow()
        }
    }

    companion object {
        val disk: ExecutorService = Executors.newSingleThreadExecutor()
    }
}
