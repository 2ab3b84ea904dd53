/*
 * Tests the upload engine plugin against a local TosServer that stores objects as files under a
 * temporary folder. Tasks are made with createTasksFromUris and later started, cancelled, retried
 * or cleared by their taskId. A call's answer is taken from the first matching callback after the
 * call, and progress is followed through host events. Both are polled while the host is pumped.
 * Task records and executors live in NativeUploadEngineShared and carry over from call to call.
 * whileTheClientIsHeld holds that object's client manager so that a transfer waits before the SDK
 * begins it.
 */
package cn.raltania.nativeuploadengine

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import cn.raltania.host.UniHost
import cn.raltania.tosserver.TosServer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URLEncoder
import java.util.Random
import java.util.concurrent.ThreadPoolExecutor

/** The jobs of the upload engine, called through dcloud_uniplugins.json against the TOS stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class NativeUploadEngineModuleTest {
    /**
     * JUnit needs the rule on the getter. Each test gets a new folder for the server storage and
     * the sources.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    private val plugin = "uni_plugin_native_upload_engine"
    private lateinit var storage: File
    private lateinit var server: TosServer
    private lateinit var host: UniHost

    @Before
    fun setUp() {
        storage = tmp.newFolder("tos")
        // Port 0 lets the server pick a free port, and endpoint reports the address it got.
        server = TosServer(0, storage).apply { start() }
        host = UniHost()
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Connection options with the running server's endpoint and fixed credentials. Tests add
     * fields to them or replace the endpoint.
     */
    private fun tos() = JSONObject()
        .put("bucket", "vault").put("endpoint", server.endpoint).put("region", "cn-local")
        .put("accessKey", "ak").put("secretKey", "sk").put("securityToken", "token")

    private fun call(method: String, vararg args: Any?): Map<*, *> {
        val before = host.callbacks.size
        // Each argument is sent as its toString, so a JSONObject arrives as JSON text.
        host.call("$plugin.$method", JSONArray().apply { args.forEach { put(it?.toString()) } })
        // Callbacks made before the call are dropped, so an earlier answer to the same method is
        // never taken.
        return await { host.callbacks.drop(before).firstOrNull { it.first == "$plugin.$method" }?.second as Map<*, *>? }
    }

    /**
     * Polls every 20 ms, pumping the host, until the value is non-null or 10 s have passed. It
     * tries once more at the end and fails with "timed out" if there is still nothing.
     */
    private fun <T : Any> await(ms: Long = 10_000, value: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            value()?.let { return it }
            host.waitFor(20)
        }
        return value() ?: error("timed out")
    }

    /** The latest event [name] of [taskId], past the first [since] events, that [where] takes, once there is one. */
    private fun event(name: String, taskId: String, since: Int = 0, where: (JSONObject) -> Boolean = { true }) =
        await { host.events.drop(since).lastOrNull { it.first == name && it.second.optString("taskId") == taskId && where(it.second) }?.second }

    /**
     * Seed 7 gives files of the same size the same bytes.
     */
    private fun file(name: String, size: Int) = tmp.newFile(name).apply { writeBytes(ByteArray(size).also { Random(7).nextBytes(it) }) }

    private fun noisePng(): File = tmp.newFile("photo.png").apply {
        // 640 × 480 random pixels, with the alpha byte forced to fully opaque. Noise makes the
        // lossless PNG large.
        val pixels = IntArray(640 * 480).also { p -> Random(3).let { r -> p.indices.forEach { p[it] = r.nextInt() or -0x1000000 } } }
        outputStream().use { Bitmap.createBitmap(pixels, 640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Suppress("UNCHECKED_CAST")
    private fun createTasks(entries: JSONArray): List<Map<String, Any?>> =
        call("createTasksFromUris", JSONObject().put("uris", entries))["tasks"] as List<Map<String, Any?>>

    /** A transfer that starts meanwhile waits for the TOS client, before the SDK has begun it. */
    private fun whileTheClientIsHeld(block: () -> Unit) = synchronized(NativeUploadEngineShared.clientManager, block)

    /**
     * The server keeps each object as a file in a folder named after the bucket, named by the
     * URL-encoded key. "u/1/photo one.jpg" becomes "u%2F1%2Fphoto+one.jpg".
     */
    private fun stored(key: String) = File(File(storage, "vault"), URLEncoder.encode(key, "UTF-8"))

    @Test
    fun getCapabilitiesAnswersWhatTheEngineOffers() {
        val answer = call("getCapabilities")
        assertEquals(true, answer["success"])
        assertEquals(true, answer["tosUpload"])
        assertEquals(true, answer["tosDownload"])
    }

    @Test
    fun pickAndCreateTasksFromTheAlbumAndTheFilePicker() {
        host.mediaFolder(tmp.newFolder("Camera").also { File("examples/media/Camera").copyRecursively(it) })
        // The options are passed as JSON text, and the album picker opens for images.
        host.call("$plugin.pickAndCreateTasks", JSONArray().put("""{"mediaTypes":["image"]}"""))
        host.waitFor(600)
        host.click("btnCheck", index = 0)
        host.click("btnCheck", index = 1)
        host.click("ps_complete_select")
        @Suppress("UNCHECKED_CAST")
        val album = await { host.callbacks.lastOrNull()?.second as Map<*, *>? }["tasks"] as List<Map<String, Any?>>
        assertEquals(listOf("image", "image"), album.map { it["mediaType"] })
        // Files go through the system picker; an oversized one is left out with a warning.
        host.systemPicks.add(listOf(Uri.fromFile(file("small.txt", 10)), Uri.fromFile(file("large.txt", 2000))))
        val files = call("pickAndCreateTasks", """{"mediaTypes":["file"],"maxSize":1000}""")
        // With maxSize 1000: 1 task is made, 2 files were picked, 1 was skipped, and the warning
        // is FILE_TOO_LARGE.
        assertEquals(listOf(1, 2, 1, "FILE_TOO_LARGE"), listOf((files["tasks"] as List<*>).size) + listOf("pickedCount", "skippedBySize", "warningCode").map { files[it] })
        // An empty pick is answered as cancelled.
        host.systemPicks.add(emptyList())
        assertEquals(true, call("pickAndCreateTasks", """{"mediaTypes":["file"]}""")["cancelled"])
    }

    @Test
    fun aFilePickerScreenRecreatedWhileThePickerIsOpenOpensNoSecondOneAndGetsItsAnswer() {
        val picked = mutableListOf<List<Uri>>()
        NativeUploadPickerStore.register(object : NativeUploadPickerStore.Listener {
            override fun onPicked(uris: List<Uri>) { picked += uris }
            override fun onPickError(message: String) = Unit
        })
        // Setting up the screen starts the system picker once.
        val screen = Robolectric.buildActivity(NativeUploadPickerActivity::class.java).setup()
        val opened = shadowOf(host.app).nextStartedActivity
        screen.recreate()
        // The recreated screen must not start another picker while the first is still open.
        assertNull(shadowOf(host.app).nextStartedActivity)
        val uri = Uri.fromFile(file("one.txt", 1))
        // The result of the first picker goes to the recreated screen and still reaches the
        // listener once.
        shadowOf(screen.get()).receiveResult(opened, Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(listOf(listOf(uri)), picked)
    }

    @Test
    fun createTasksFromUrisTakesStringsAndObjectsAndFiltersBySize() {
        val photo = noisePng()
        host.mediaFolder(tmp.newFolder("Camera").also { photo.copyTo(File(it, "IMG_1.png")) })
        val doc = file("notes.txt", 100)
        val big = file("big.bin", 5000)
        // Three entry forms: a bare URI string, an object with path and overrides, and an object
        // with url and its own maxSize.
        val answer = call(
            "createTasksFromUris",
            JSONObject().put(
                "files",
                JSONArray().put("content://media/external/images/media/1")
                    .put(JSONObject().put("path", doc.absolutePath).put("taskId", "doc-1").put("name", "my notes.txt").put("mime", "text/plain"))
                    .put(JSONObject().put("url", Uri.fromFile(big).toString()).put("maxSize", 4000)),
            ),
        )
        @Suppress("UNCHECKED_CAST")
        val tasks = answer["tasks"] as List<Map<String, Any?>>
        // big.bin is 5000 bytes, over its maxSize of 4000, so it is skipped and only two tasks are
        // made.
        assertEquals(2, tasks.size)
        assertEquals(1, answer["skippedBySize"])
        assertEquals("FILE_TOO_LARGE", answer["warningCode"])
        assertEquals(listOf("image", "IMG_1.png", "image/png"), listOf("mediaType", "fileName", "mimeType").map { tasks[0][it] })
        assertEquals(photo.length(), (tasks[0]["size"] as Number).toLong())
        // The object's taskId, name and mime replace what would otherwise be derived from the
        // file.
        assertEquals(listOf("doc-1", "my notes.txt", "text/plain", "file"), listOf("taskId", "fileName", "mimeType", "mediaType").map { tasks[1][it] })
        assertEquals("processing", event("native-upload-task-created", "doc-1").getString("state"))
        // The image's thumbnail arrives with a later state event.
        val photoId = tasks[0]["taskId"] as String
        // An empty thumbPath counts as none yet, so polling goes on until a state event carries
        // one.
        assertTrue(File(await { event("native-upload-state", photoId).optString("thumbPath").ifEmpty { null } }).length() > 0)
    }

    @Test
    fun startTasksUploadsByPutCheckpointAndKmsMultipart() {
        val photo = noisePng()
        val clip = file("clip.mp4", 200_000)
        val secret = file("secret.mp4", 150_000)
        val ids = createTasks(
            JSONArray().put(JSONObject().put("path", photo.absolutePath).put("taskId", "photo"))
                .put(JSONObject().put("path", clip.absolutePath).put("taskId", "clip").put("mimeType", "video/mp4"))
                .put(JSONObject().put("path", secret.absolutePath).put("taskId", "secret").put("mimeType", "video/mp4")),
        ).map { it["taskId"] }
        assertEquals(listOf("photo", "clip", "secret"), ids)
        val answer = call(
            "startTasks",
            tos().put("compressImage", true).put(
                "tasks",
                JSONArray().put(JSONObject().put("taskId", "photo").put("objectKey", "u/1/photo one.jpg"))
                    .put(JSONObject().put("taskId", "clip").put("objectKey", "u/1/clip.mp4"))
                    .put(JSONObject().put("taskId", "secret").put("objectKey", "u/1/secret.mp4").put("isKms", true)
                        .put("headers", JSONObject().put("x-tos-server-side-encryption", "kms"))),
            ),
        )
        // startTasks answers right away. Completion comes later through events.
        assertEquals(true, answer["accepted"])
        val photoDone = event("native-upload-complete", "photo")
        // The compressed JPEG goes out, smaller than the PNG, and the task carries its size.
        val sent = stored("u/1/photo one.jpg").readBytes()
        // The stored object must be smaller than the PNG and start with the JPEG start-of-image
        // marker FF D8.
        assertTrue(sent.size < photo.length() && sent[0] == 0xFF.toByte() && sent[1] == 0xD8.toByte())
        assertEquals(sent.size.toLong(), photoDone.getLong("size"))
        // The space in the key is percent-encoded in the answered URL.
        assertTrue(photoDone.getString("url").endsWith("/u/1/photo%20one.jpg"))
        for ((id, source) in listOf("clip" to clip, "secret" to secret)) {
            val done = event("native-upload-complete", id)
            val key = done.getString("objectKey")
            assertArrayEquals(source.readBytes(), stored(key).readBytes())
            assertEquals(100, done.getInt("progress"))
            assertEquals(id == "secret", done.getBoolean("isKms"))
            assertTrue(done.getString("etag").isNotEmpty())
        }
        // Some task passed through the waiting state.
        assertTrue(host.events.any { it.first == "native-upload-state" && it.second.getString("state") == "waiting" })
    }

    @Test
    fun cancelTaskAndRetryTask() {
        val doc = file("a.txt", 10)
        createTasks(JSONArray().put(JSONObject().put("path", doc.absolutePath).put("taskId", "c1")))
        // A task can be cancelled before it was ever started.
        assertEquals(true, call("cancelTask", "c1")["cancelled"])
        assertEquals("cancelled", event("native-upload-cancelled", "c1").getString("state"))
        // A finished task is not cancelled again; an unknown one neither.
        assertEquals(false, call("cancelTask", "c1")["cancelled"])
        assertEquals(false, call("cancelTask", "nope")["cancelled"])
        val retry = call("retryTask", "c1")
        assertEquals(false, retry["success"])
        // retryTask without start options fails with its own error code.
        assertEquals("RETRY_REQUIRES_START_OPTIONS", retry["errorCode"])
    }

    @Test
    fun downloadFilesToSavePathAndCancelDownload() {
        val source = file("report.pdf", 70_000)
        createTasks(JSONArray().put(JSONObject().put("path", source.absolutePath).put("taskId", "r1")))
        call("startTasks", tos().put("compressImage", false).put("tasks", JSONArray().put(JSONObject().put("taskId", "r1").put("objectKey", "docs/report.pdf"))))
        // Waits for the upload, so the object exists before it is downloaded.
        event("native-upload-complete", "r1")
        val target = File(tmp.root, "down/report.pdf")
        val answer = call("downloadFiles", JSONObject().put("files", JSONArray().put(tos().put("taskId", "d1").put("objectKey", "docs/report.pdf").put("savePath", target.absolutePath))))
        assertEquals(true, answer["success"])
        val done = event("native-download-complete", "d1")
        assertArrayEquals(source.readBytes(), target.readBytes())
        assertEquals(70_000L, done.getLong("totalBytes"))
        // A finished download is not cancelled afterwards; a running one is, whether its transfer
        // has begun (d4) or not yet (d2), and it ends cancelled.
        assertEquals(false, call("cancelDownload", "d1")["cancelled"])
        // 40 MiB plus one byte, which is 41,943,041 bytes. The vault folder already exists from
        // the upload above.
        stored("big.bin").writeBytes(ByteArray((40 shl 20) + 1).also { Random(1).nextBytes(it) })
        val big = File(tmp.root, "down/big.bin")
        fun download(id: String) = call("downloadFiles", JSONObject().put("files", JSONArray().put(tos().put("taskId", id).put("objectKey", "big.bin").put("savePath", File(big.parent, id).absolutePath))))
        // With the client held, d2 reaches the downloading state but its transfer has not begun
        // when it is cancelled.
        whileTheClientIsHeld {
            download("d2")
            event("native-download-state", "d2") { it.optString("state") == "downloading" }
            assertEquals(true, call("cancelDownload", "d2")["cancelled"])
        }
        download("d4")
        // d4 is cancelled only after bytes have arrived, so its transfer is under way.
        event("native-download-progress", "d4") { it.getLong("sentBytes") > 0 }
        assertEquals(true, call("cancelDownload", "d4")["cancelled"])
        // One cancelled as soon as it is accepted never runs.
        call("downloadFiles", JSONObject().put("files", JSONArray().put(tos().put("taskId", "d3").put("objectKey", "big.bin").put("savePath", big.absolutePath))))
        assertEquals(true, call("cancelDownload", "d3")["cancelled"])
        // Gives the cancelled runs time to wind down before the checks below.
        host.waitFor(500)
        // Once the runs have ended, each has had the one cancelled event of its cancel.
        await { ((NativeUploadEngineShared.executors.upload as ThreadPoolExecutor).activeCount == 0).takeIf { it } }
        // Cancelled downloads leave no files at their save paths.
        assertFalse(listOf("big.bin", "d2", "d4").any { File(big.parent, it).exists() })
        // One cancelled event for each, in the order the cancels were made, and none for d1.
        assertEquals(listOf("d2", "d4", "d3"), host.events.filter { it.first == "native-download-cancelled" }.map { it.second.getString("taskId") })
        assertEquals(listOf("d1"), host.events.filter { it.first == "native-download-complete" || it.first == "native-download-error" }.map { it.second.getString("taskId") })
    }

    @Test
    fun aDownloadWhoseObjectGoesAwayMidwayEndsInErrorWithItsCode() {
        // No upload ran before this point, so the bucket folder must be created here.
        stored("gone.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray((40 shl 20) + 1).also { Random(2).nextBytes(it) })
        call("downloadFiles", JSONObject().put("files", JSONArray().put(tos().put("taskId", "g1").put("objectKey", "gone.bin").put("savePath", File(tmp.root, "down/gone.bin").absolutePath))))
        event("native-download-progress", "g1") { it.getLong("sentBytes") > 0 }
        // Deleting the object mid-transfer makes the next read fail on the server.
        stored("gone.bin").delete()
        // The failure is reported as an error with the server's code, not as a cancellation.
        assertEquals("NoSuchKey", event("native-download-error", "g1").getString("errorCode"))
        assertFalse(host.events.any { it.first == "native-download-cancelled" })
    }

    @Test
    fun aCancelledCheckpointedUploadStopsAndLeavesNoObject() {
        val tasks = JSONArray()
        // Two files of 40 MiB plus one byte, with the video type.
        for (id in listOf("u1", "u2")) tasks.put(JSONObject().put("path", file("$id.mp4", (40 shl 20) + 1).absolutePath).put("taskId", id).put("mimeType", "video/mp4"))
        createTasks(tasks)
        // Returns the event count from before the start, so that later waits look only at events
        // of this run.
        fun start(id: String) = host.events.size.also {
            call("startTasks", tos().put("compressImage", false).put("tasks", JSONArray().put(JSONObject().put("taskId", id).put("objectKey", "$id.mp4"))))
        }
        // Polls the snapshot until no task is running.
        fun settled() = await { ((call("getTaskSnapshot")["queue"] as Map<*, *>)["runningCount"] == 0).takeIf { it } }
        // u1 while its parts go out, u2 as soon as it is processing, before the transfer has begun
        start("u1")
        event("native-upload-progress", "u1") { it.getLong("sentBytes") > 0 }
        assertEquals(true, call("cancelTask", "u1")["cancelled"])
        settled()
        whileTheClientIsHeld {
            val since = start("u2")
            // Only events after u2's start are looked at, so an older processing event cannot
            // match.
            event("native-upload-state", "u2", since) { it.optString("state") == "processing" }
            assertEquals(true, call("cancelTask", "u2")["cancelled"])
        }
        settled()
        // Both records end cancelled in the shared repository.
        assertEquals(listOf(NativeUploadState.CANCELLED, NativeUploadState.CANCELLED), listOf("u1", "u2").map { NativeUploadEngineShared.repository.get(it)!!.state })
        assertFalse(host.events.any { it.first == "native-upload-complete" })
        // Neither object was left in the bucket.
        assertFalse(stored("u1.mp4").exists() || stored("u2.mp4").exists())
    }

    @Test
    fun aFailedUploadEndsInErrorWithItsCodeAndKeepsItsStagedCopy() {
        // The endpoint of a server that has been started and stopped again, so connections to it
        // fail.
        val closed = TosServer(0, tmp.newFolder()).run { start(); endpoint.also { stop() } }
        createTasks(JSONArray().put(JSONObject().put("path", file("v.mp4", 1000).absolutePath).put("taskId", "v1").put("mimeType", "video/mp4")))
        call("startTasks", tos().put("endpoint", closed).put("tasks", JSONArray().put(JSONObject().put("taskId", "v1").put("objectKey", "v.mp4"))))
        val error = event("native-upload-error", "v1")
        // The failure carries the TOS_CLIENT_ERROR code and is marked retryable.
        assertEquals(listOf("TOS_CLIENT_ERROR", true), listOf(error.getString("errorCode"), error.getBoolean("retryable")))
        // The staged copy stays so that the task can be retried.
        assertTrue(File(NativeUploadEngineShared.repository.get("v1")!!.stagingPath).isFile)
    }

    @Test
    fun snapshotListsTasksAndQueue() {
        createTasks(JSONArray().put(JSONObject().put("path", file("s.txt", 5).absolutePath).put("taskId", "s1")))
        val answer = call("getTaskSnapshot")
        @Suppress("UNCHECKED_CAST")
        assertTrue((answer["tasks"] as List<Map<String, Any?>>).any { it["taskId"] == "s1" })
        // The queue reports a concurrency of 2.
        assertEquals(2, (answer["queue"] as Map<*, *>)["maxConcurrency"])
    }

    @Test
    fun openPreviewAnswersThePreviewOfATask() {
        val photo = noisePng()
        createTasks(JSONArray().put(JSONObject().put("path", photo.absolutePath).put("taskId", "p1")))
        // The preview of a task made from a path is that path's file URI. An unknown task answers
        // PREVIEW_UNAVAILABLE.
        assertEquals(Uri.fromFile(photo).toString(), call("openPreview", "p1")["previewUri"])
        assertEquals("PREVIEW_UNAVAILABLE", call("openPreview", "missing")["errorCode"])
    }

    @Test
    fun clearCleanupAndDisposeRemoveFilesAndRecords() {
        val context = host.app
        // A source inside the engine's picked folder under external files.
        val picked = File(context.getExternalFilesDir(null), "native-upload-engine/picked/picked_x.txt").apply { parentFile!!.mkdirs(); writeText("x") }
        createTasks(
            JSONArray().put(JSONObject().put("path", picked.absolutePath).put("taskId", "k1"))
                .put(JSONObject().put("path", file("k2.txt", 3).absolutePath).put("taskId", "k2"))
                .put(JSONObject().put("path", file("k3.txt", 3).absolutePath).put("taskId", "k3")),
        )
        val cleanup = call("cleanupSourceFiles", JSONObject().put("taskIds", JSONArray().put("k1").put("k2")))
        // Only k1 is deleted. k2 lies outside the picked folder and stays.
        assertEquals(1, cleanup["deletedCount"])
        assertFalse(picked.exists())
        assertEquals(true, call("clearTask", "k1")["removed"])
        // k2 exists and is cancelled and removed. "gone" is unknown and is counted as skipped.
        val dispose = call("disposeTaskArtifacts", JSONObject().put("taskIds", JSONArray().put("k2").put("gone")))
        assertEquals(1, dispose["cancelledCount"])
        assertEquals(1, dispose["removedRecordCount"])
        assertEquals(1, dispose["skippedCount"])
        @Suppress("UNCHECKED_CAST")
        val left = (call("getTaskSnapshot")["tasks"] as List<Map<String, Any?>>).map { it["taskId"] }
        // Only k3 is still listed after the clear and the dispose.
        assertTrue("k3" in left && "k1" !in left && "k2" !in left)
    }
}
