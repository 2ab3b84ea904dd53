/*
 * Checks, under Robolectric, the rules the upload engine's parts keep on their own: option parsing
 * with its defaults and clamps, concurrency decisions and the scheduler slots they gate, the state
 * whitelist and how progress updates move state, the reload of saved records, error codes from TOS
 * exceptions, and orphan file cleanup. Each test builds its own repository and services, so tests
 * share only the application context. Records come from the record helper, which derives every
 * file name and source URI from the task id.
 */
package cn.raltania.nativeuploadengine

import android.os.Environment
import com.volcengine.tos.TosClientException
import com.volcengine.tos.TosServerException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The rules that the upload engine's jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class NativeUploadEngineRulesTest {
    /**
     * The Robolectric application, passed to initialize for the task file and to the orphan
     * cleanup, which looks in its files and external Pictures directories.
     */
    private val context = RuntimeEnvironment.getApplication()

    private fun record(taskId: String, mediaType: String = "file", size: Long = 10) =
        NativeUploadTaskRecord.create(mediaType = mediaType, fileName = "$taskId.bin", size = size, mimeType = "", sourceUri = "file:///$taskId", taskId = taskId)

    @Test
    fun optionParsersFillDefaultsAndClampLimits() {
        // With null input every default must appear: scene vault, all three media types, album
        // source, 30 items, no separate video cap, 500 MiB (524,288,000 bytes) and mixed selection
        // allowed.
        val pick = NativeUploadPickOptions.parse(null)
        assertEquals(
            listOf("vault", setOf("image", "video", "file"), "album", 30, null, 500L * 1024 * 1024, true),
            listOf(pick.scene, pick.mediaTypes, pick.sourceType, pick.maxCount, pick.maxVideoCount, pick.maxSize, pick.allowMixedSelection),
        )
        // Both caps are cut to 30 (99 and 50 go to 30), and " Camera " is trimmed and lowercased
        // to "camera".
        val clamped = NativeUploadPickOptions.parse("""{"maxCount":99,"maxVideoCount":50,"sourceType":" Camera "}""")
        assertEquals(listOf(30, 30, "camera"), listOf(clamped.maxCount, clamped.maxVideoCount, clamped.sourceType))
        // Task ids come from the tasks entries first, then the taskIds list: "a", then "b", with
        // the repeated "a" and the blank " " dropped; the tasks map keeps only entries that have a
        // taskId, so the objectKey "x" entry is lost.
        val start = NativeUploadStartOptions.parse("""{"tasks":[{"taskId":"a","objectKey":"k"},{"objectKey":"x"}],"taskIds":["b","a"," "]}""")
        assertEquals(listOf(listOf("a", "b"), setOf("a"), true, false), listOf(start.taskIds, start.tasks.keys, start.compressImage, start.compressVideo))
        // A bare path becomes a file URI with the 500 MiB default limit; the number 3 and the
        // empty uri are skipped, so the second result is the path entry, whose maxSize of 0 comes
        // back as null.
        val uris = NativeUploadUriTaskOptions.parse("""{"uris":["/x/a.txt",3,{"uri":""},{"path":"/x/b","maxSize":0}]}""")
        assertEquals(listOf("file", 524_288_000L, null), listOf(uris[0].uri.scheme, uris[0].maxSize, uris[1].maxSize))
        // Raw JSON text for the TOS credential fields, spliced into both download entries below.
        val tos = """"bucket":"b","endpoint":"e","region":"r","accessKey":"a","secretKey":"s","securityToken":"t""""
        // Only the entry that has savePath and objectKey as well as credentials is kept; the one
        // with just a taskId is dropped.
        assertEquals(1, NativeDownloadStartOptions.parseList("""{"files":[{"taskId":"d",$tos},{"taskId":"e","savePath":"/p","objectKey":"k",$tos}]}""").size)
        // Repeated and blank ids are dropped, and all three dispose flags default to true.
        val dispose = NativeUploadDisposeTaskOptions.parse("""{"taskIds":["a","a"," "]}""")
        assertEquals(listOf(listOf("a"), true, true, true), listOf(dispose.taskIds, dispose.cancelActive, dispose.cleanupSource, dispose.removeRecord))
    }

    @Test
    fun concurrencyPolicyCapsEachKindWithinTheSchedulerLimit() {
        // The policy turns a record and its start options into a bucket key plus that bucket's
        // running limit.
        val policy = NativeUploadConcurrencyPolicy()
        // The last constructor argument is the KMS flag, which picks the "kms:" or "normal:" key
        // prefix.
        fun decide(mediaType: String, size: Long, kms: Boolean) =
            policy.resolve(record("t", mediaType, size), NativeUploadStartTaskOptions("t", "k", emptyMap(), kms))
        // A KMS video of 32 MiB (32 shl 20 = 33,554,432 bytes) lands in the large bucket with
        // limit 1, while a 10-byte KMS image gets the small bucket with limit 2.
        assertEquals(NativeUploadConcurrencyDecision("kms:video:large", 1), decide("video", 32L shl 20, true))
        assertEquals(NativeUploadConcurrencyDecision("kms:image:small", 2), decide("image", 10, true))
        // Without KMS the key carries no size class, and an empty media type counts as file.
        assertEquals(NativeUploadConcurrencyDecision("normal:video", 1), decide("video", 10, false))
        assertEquals(NativeUploadConcurrencyDecision("normal:file", 1), decide("", 10, false))

        val repository = NativeUploadTaskRepository()
        // The pool has two threads and the scheduler's last argument is also 2; with three jobs
        // the snapshot is expected to show exactly two running.
        val scheduler = NativeUploadScheduler(Executors.newFixedThreadPool(2), repository, NativeUploadTaskStateService(repository, NativeUploadEventDispatcher()), policy, 2)
        // release keeps every started job blocked inside its body so the snapshot sees them
        // running; done lets the test wait until all three have finished.
        val release = CountDownLatch(1)
        val done = CountDownLatch(3)
        for ((id, type) in listOf("v1" to "video", "v2" to "video", "i1" to "image")) {
            // Each record is stored first, and its decision is computed from the stored copy
            // before the job is enqueued.
            val queued = repository.upsert(record(id, type))
            scheduler.enqueue(NativeUploadScheduler.UploadJob(id, policy.resolve(queued, NativeUploadStartTaskOptions(id, "k", emptyMap(), false))) {
                release.await()
                done.countDown()
            })
        }
        // The second video waits for the first; the image takes the other slot.
        val queue = scheduler.snapshot()
        // runningCount 2 is v1 plus i1 and waitingCount 1 is v2; policyRunning counts running jobs
        // per bucket key.
        assertEquals(listOf(2, 1, mapOf("normal:video" to 1, "normal:image" to 1)), listOf(queue["runningCount"], queue["waitingCount"], queue["policyRunning"]))
        // Opening the latch lets both running jobs end, which frees the video bucket for v2, so
        // all three must count down within 5 seconds.
        release.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun stateTransitionsFollowTheWhitelist() {
        val repository = NativeUploadTaskRepository()
        val states = NativeUploadTaskStateService(repository, NativeUploadEventDispatcher())
        // canTransition reads only the whitelist: ERROR may return to WAITING, PENDING may not
        // jump to UPLOADING, and SUCCESS may not become CANCELLED.
        assertTrue(states.canTransition(NativeUploadState.ERROR, NativeUploadState.WAITING))
        assertFalse(states.canTransition(NativeUploadState.PENDING, NativeUploadState.UPLOADING))
        assertFalse(states.canTransition(NativeUploadState.SUCCESS, NativeUploadState.CANCELLED))
        // Stored as WAITING with updatedAt 5, so the next two asserts can show the timestamp is
        // kept and the state moved.
        repository.upsert(record("t").copy(state = NativeUploadState.WAITING, updatedAt = 5L), false)
        // Byte progress moves a waiting task to uploading; progress alone keeps updatedAt.
        states.updateProgress("t", 10, 1, 10)
        assertEquals(5L, repository.get("t")!!.updatedAt)
        // 5 of 10 bytes gives progress 50 and moves WAITING to UPLOADING.
        assertEquals(NativeUploadState.UPLOADING, states.updateUploadProgress("t", 5, 10)!!.state)
        assertEquals(50, repository.get("t")!!.progress)
        // A refused transition, here UPLOADING to PENDING, returns null.
        assertNull(states.transition("t", NativeUploadState.PENDING))
        states.transition("t", NativeUploadState.SUCCESS)
        // After SUCCESS, byte progress 1 of 10 does not lower the stored 50.
        assertEquals(50, states.updateUploadProgress("t", 1, 10)!!.progress)
    }

    @Test
    fun recordsReloadFromTheTaskFileWithActiveTasksAsErrors() {
        // The first repository writes three records through the task file that initialize(context)
        // sets up; a second instance initialized the same way reads them back.
        NativeUploadTaskRepository().apply {
            initialize(context)
            upsert(record("active"))
            upsert(record("done").copy(state = NativeUploadState.SUCCESS, url = "http://x/done", stagingPath = "/s/done"))
            upsert(record("legacy").copy(state = NativeUploadState.ERROR, stagingPath = "content://x/1", checkpointPath = "/c/1"))
        }
        val reloaded = NativeUploadTaskRepository().apply { initialize(context) }
        // A task still in its default state at reload comes back as ERROR with code
        // PROCESS_RESTARTED_TASK.
        assertEquals(NativeUploadState.ERROR to "PROCESS_RESTARTED_TASK", reloaded.get("active")!!.let { it.state to it.errorCode })
        // A finished task keeps its state, URL and staging path.
        assertEquals(listOf(NativeUploadState.SUCCESS, "http://x/done", "/s/done"), reloaded.get("done")!!.let { listOf(it.state, it.url, it.stagingPath) })
        assertEquals("" to "", reloaded.get("legacy")!!.let { it.stagingPath to it.checkpointPath })
    }

    @Test
    fun errorCodesComeFromTheTosExceptionKind() {
        // Client exceptions give the fixed code TOS_CLIENT_ERROR, server exceptions pass on their
        // own code, and a plain IOException gives its class name.
        assertEquals("TOS_CLIENT_ERROR", resolveNativeUploadErrorCode(TosClientException("network", null)))
        assertEquals("NoSuchKey", resolveNativeUploadErrorCode(TosServerException(404).setCode("NoSuchKey")))
        assertEquals("IOException", resolveNativeUploadErrorCode(IOException()))
    }

    @Test
    fun orphanCleanupDeletesEngineFilesThatNoActiveTaskHolds() {
        // Files are made both in the engine's staging directory under filesDir and in the app's
        // external Pictures directory.
        val staging = File(context.filesDir, "native-upload-engine/staging").apply { mkdirs() }
        val held = File(staging, "held.bin").apply { writeText("a") }
        val orphan = File(staging, "orphan.bin").apply { writeText("b") }
        val pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.apply { mkdirs() }
        // Only the picked_ file is expected to be deleted; mine.jpg, named differently, must stay.
        val picked = File(pictures, "picked_1.jpg").apply { writeText("c") }
        val own = File(pictures, "mine.jpg").apply { writeText("d") }
        val repository = NativeUploadTaskRepository().apply {
            // The active task holds held.bin as its staging file, while the finished task points
            // at picked_1.jpg but no longer holds it.
            upsert(record("active").copy(stagingPath = held.absolutePath))
            upsert(record("finished").copy(state = NativeUploadState.SUCCESS, pickedSourcePath = picked.absolutePath))
        }
        NativeUploadOrphanCleanupManager(context, repository).cleanup()
        // Expected: held kept, orphan deleted, picked deleted because its task has finished, own
        // file kept.
        assertEquals(listOf(true, false, false, true), listOf(held, orphan, picked, own).map { it.exists() })
    }
}
