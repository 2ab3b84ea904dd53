/*
 * Tests the album selector plugin by driving a simulated host app under Robolectric. Each test
 * copies the example media into a temporary folder and stamps the files with fixed modification
 * times, so the picker lists them in a known order. It then opens a picker through a plugin call,
 * clicks views by id and position, and reads the answer from the host's latest callback. Some
 * tests skip the plugin call: they start MediaActionActivity directly, drive
 * MixedMediaFolderLoaderEngine, or call SelectorModule, and catch results through a
 * MediaActionResultStore listener. The waitFor and pump calls between steps give loading and
 * screen changes time to finish before the next click or assertion.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.recyclerview.widget.RecyclerView
import cn.raltania.host.UniHost
import cn.raltania.host.device.DeviceMediaStore
import com.luck.picture.lib.dialog.AlbumListPopWindow
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.entity.LocalMediaFolder
import com.luck.picture.lib.interfaces.OnQueryDataResultListener
import io.dcloud.feature.uniapp.UniSDKInstance
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class GalleryPickTest {
    /**
     * JUnit reads rules from public fields or getters, so the annotation goes on the getter; each
     * test gets a new folder that is deleted afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Joined with a method name, as in "uni_plugin_album_selector.openSinglePhoto", to form the
     * call target.
     */
    private val plugin = "uni_plugin_album_selector"

    /** A copy of examples/media, newest first: IMG_0001, IMG_0002, VID_0001, Screenshot_0001. */
    private fun media(): File {
        val media = tmp.newFolder()
        // copyRecursively keeps the Camera and Screenshots subfolders, which the folder tests
        // expect as bucket names.
        File("examples/media").copyRecursively(media)
        val order = listOf("IMG_0001.png", "IMG_0002.png", "VID_0001.mp4", "Screenshot_0001.png")
        // Each file's time is a fixed base minus one minute for each place in the order list.
        // IMG_0001 gets the base and Screenshot_0001 three minutes less. A file missing from the
        // list gets indexOf -1, which puts it one minute after the base and so first.
        media.walk().filter { it.isFile }.forEach { it.setLastModified(1_700_000_000_000L - 60_000L * order.indexOf(it.name)) }
        return media
    }

    /**
     * Each call builds a new host over a new copy, so no two tests share media files.
     */
    private fun hostWithMedia(): UniHost = UniHost().apply { mediaFolder(media()) }

    private fun UniHost.openGallery(target: String, args: JSONArray = JSONArray()) {
        call("$plugin.$target", args)
        // Gives the picker time to load its first page before the test clicks its grid.
        waitFor(600)
    }

    /**
     * Clicks the confirm button, waits, and returns the payload of the most recent callback, or
     * null if there is none.
     */
    private fun UniHost.complete(): Any? {
        click("ps_complete_select")
        waitFor(600)
        return callbacks.lastOrNull()?.second
    }

    /**
     * A content: path is opened as it is and a plain path becomes a file URI, so the bytes can be
     * compared whichever form the plugin answers. The !! fails the test if the resolver opens
     * nothing.
     */
    private fun UniHost.bytesOf(path: String): ByteArray =
        app.contentResolver.openInputStream(if (path.startsWith("content:")) Uri.parse(path) else Uri.fromFile(File(path)))!!.use { it.readBytes() }

    @Test
    fun openSinglePhotoAnswersThePickedPhoto() {
        val host = hostWithMedia()
        host.openGallery("openSinglePhoto")
        // The grid is newest first, so position 1 is IMG_0002.
        host.click("btnCheck", index = 1)
        val paths = JSONArray(host.complete() as String)
        assertEquals(1, paths.length())
        assertTrue(host.bytesOf(paths.getString(0)).contentEquals(File("examples/media/Camera/IMG_0002.png").readBytes()))
    }

    @Test
    fun openMediaAlbumImageAnswersAResult() {
        val host = hostWithMedia()
        // With options, openMedia answers a JSON object with success and files, not a plain path
        // array.
        host.openGallery("openMedia", JSONArray().put(JSONObject("""{"sourceType":["album"],"mediaType":["image"]}""")))
        host.click("btnCheck", index = 0)
        val result = JSONObject(host.complete() as String)
        assertTrue(result.getBoolean("success"))
        val file = result.getJSONArray("files").getJSONObject(0)
        assertEquals("IMG_0001.png", file.getString("name"))
        assertEquals("image/png", file.getString("mimeType"))
        assertEquals(File("examples/media/Camera/IMG_0001.png").length(), file.getLong("size"))
    }

    @Test
    fun openMultiplePhotoAnswersEveryPick() {
        val host = hostWithMedia()
        host.openGallery("openMultiplePhoto", JSONArray().put(2))
        host.click("btnCheck", index = 0)
        // This list shows photos only, so position 2 is Screenshot_0001 and not the video.
        host.click("btnCheck", index = 2)
        val paths = JSONArray(host.complete() as String)
        assertEquals(2, paths.length())
        // The second path is the screenshot, so the answer keeps the order of the picks.
        assertTrue(host.bytesOf(paths.getString(1)).contentEquals(File("examples/media/Screenshots/Screenshot_0001.png").readBytes()))
    }

    @Test
    fun openVideoAndImageListsTheFoldersAndAnswersAVideoAndAPhoto() {
        val host = hostWithMedia()
        host.openGallery("openVideoAndImage", JSONArray().put(9).put(true))
        // Opens the album popup. Robolectric then reports it as the latest popup window.
        host.click("ps_rl_album_click")
        val folders = (shadowOf(host.app).latestPopupWindow as AlbumListPopWindow).albumList.map { it.folderName }
        // The two merged folders come first, then the buckets in folder order.
        assertEquals(listOf("相机胶卷", "视频", "Camera", "Screenshots"), folders) // MixedMediaFolderLoaderEngine's
        // A second click closes the popup so that the grid can be clicked again.
        host.click("ps_rl_album_click")
        // The mixed grid includes the video at position 2. It is picked before the newest photo,
        // so it must be the first path.
        host.click("btnCheck", index = 2)
        host.click("btnCheck", index = 0)
        val paths = JSONArray(host.complete() as String)
        assertEquals(2, paths.length())
        assertTrue(host.bytesOf(paths.getString(0)).contentEquals(File("examples/media/Camera/VID_0001.mp4").readBytes()))
    }

    @Test
    fun editingAPhotoInTheGalleryAnswersTheEditedFile() {
        val host = hostWithMedia()
        host.openGallery("openSinglePhoto")
        host.click("btnCheck", index = 0)
        // The editor button sits on the preview screen, and the short wait lets that screen open.
        host.click("ps_tv_preview")
        host.waitFor(300)
        host.click("ps_tv_editor")
        assertTrue(host.topActivity() is ScopedUndoImageEditActivity)
        host.click("iBtnDone")
        host.waitFor(600)
        val path = JSONArray(host.complete() as String).getString(0)
        // The path is also the assertion message, so a failure shows it. The edited file must be
        // an EDIT_<digits>.jpg under DCIM/Camera and must not be empty.
        assertTrue(path, Regex(".*/DCIM/Camera/EDIT_\\d+\\.jpg").matches(path) && File(path).length() > 0)
    }

    @Test
    fun pickedVideosWithinMaxSizeAreCopiedIntoAppStorage() {
        val host = hostWithMedia()
        var picked: List<MediaUri>? = null
        // The listener is registered before the screen starts so that it receives the result.
        MediaActionResultStore.registerListener(object : MediaActionResultStore.Listener {
            override fun onMediaPicked(uris: List<MediaUri>) { picked = uris }
        })
        host.app.startActivity(Intent(host.app, MediaActionActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("action_type", 3).putExtra("max_items", 9).putExtra("max_size", 1_000_000L))
        // Runs the main looper so that the started activity is actually created.
        host.pump()
        host.waitFor(600)
        host.click("btnCheck", index = 2)
        host.complete()
        val video = picked!!.single()
        assertEquals("cn.raltania.unihost.dc.fileprovider", video.uri.authority)
        // The copy must sit in the app's external Movies folder, reached through the file provider
        // authority checked above.
        assertTrue(video.path!!.startsWith(host.app.getExternalFilesDir("Movies")!!.path))
        assertTrue(File(video.path!!).readBytes().contentEquals(File("examples/media/Camera/VID_0001.mp4").readBytes()))
    }

    @Test
    fun aCopyStillRunningWhenTheScreenIsRecreatedAnswersAndTheNewScreenEnds() {
        val host = UniHost()
        val documents = Robolectric.setupContentProvider(SlowDocuments::class.java, "slow")
        var picked: List<MediaUri>? = null
        MediaActionResultStore.registerListener(object : MediaActionResultStore.Listener {
            override fun onMediaPicked(uris: List<MediaUri>) { picked = uris }
        })
        val screen = Robolectric.buildActivity(MediaActionActivity::class.java,
            Intent(host.app, MediaActionActivity::class.java).putExtra("action_type", 6)).setup()
        // Action type 6 starts a document pick, which is caught here as the next started activity.
        val pick = shadowOf(host.app).nextStartedActivity
        // Delivers the pick result. Copying it then blocks inside openFile until the latch is
        // released.
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.parse("content://slow/doc")))
        screen.recreate() // e.g. the device is rotated while the document is copied
        // Only now can the copy finish, after the screen has been recreated.
        documents.arrived.countDown()
        host.waitFor(300)
        assertTrue(File(picked!!.single().path!!).readBytes().contentEquals(File("examples/media/Camera/IMG_0001.png").readBytes()))
        // The result still reaches the listener, and the recreated screen finishes itself.
        assertTrue(screen.get().isFinishing)
    }

    /** A provider whose document opens only once it has [arrived], as one from the network. */
    class SlowDocuments : DeviceMediaStore() {
        /**
         * Starts at 1, so openFile blocks until the test calls countDown once.
         */
        val arrived = CountDownLatch(1)
        /**
         * Ignores the uri and the mode and always serves IMG_0001.png read-only after the latch
         * opens.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = arrived.await().let {
            ParcelFileDescriptor.open(File("examples/media/Camera/IMG_0001.png"), ParcelFileDescriptor.MODE_READ_ONLY)
        }
    }

    @Test
    fun selectVideoListsOnlyVideosWithinMaxDuration() {
        val host = hostWithMedia()
        // Runs the picker once with a limit of 2 seconds and once with 3, and counts the grid
        // items each time.
        val listed = listOf(2, 3).map { seconds ->
            PictureSelectorHelper.selectVideo(host.page, 1, maxDuration = seconds)
            host.pump()
            host.waitFor(700)
            val count = host.topActivity().requireViewById<RecyclerView>(cn.raltania.unihost.R.id.recycler).adapter!!.itemCount
            // Closes the picker so that the next round opens a new one and reads its own grid.
            host.back()
            count
        }
        // The video is listed at 3 s, so a limit equal to the video's length still includes it.
        assertEquals(listOf(0, 1), listed) // VID_0001 runs 3 s
    }

    @Test
    fun folderLoaderListsBucketsAndPagesWithoutWebpOrEmptyFiles() {
        val host = UniHost()
        val media = media()
        // The webp copy holds valid PNG bytes, so only its extension can cause it to be dropped.
        File(media, "Camera/skip.webp").writeBytes(File(media, "Camera/IMG_0001.png").readBytes())
        // A zero-byte file, which must be left out.
        File(media, "Camera/empty.png").createNewFile()
        host.mediaFolder(media)
        val engine = MixedMediaFolderLoaderEngine()
        // Cleared first, so the folder list comes from this test's media and not from a cache kept
        // by an earlier test.
        MixedMediaFolderLoaderEngine.clearCache()
        var folders: List<LocalMediaFolder>? = null
        engine.loadAllAlbumData(host.app) { folders = it }
        val pages = ArrayList<Pair<List<String>, Boolean>>()
        for (page in 1..2) {
            // Bucket id -1 with a page size of 3. Four media items split into 3 on page 1, with
            // more to come, and 1 on page 2, with no more.
            engine.loadFirstPageMediaData(host.app, -1L, page, 3, object : OnQueryDataResultListener<LocalMedia>() {
                override fun onComplete(data: ArrayList<LocalMedia>, hasMore: Boolean) { pages += data.map { it.fileName } to hasMore }
            })
            // Gives the query time to answer before the next page is asked for.
            host.waitFor(200)
        }
        // Camera holds IMG_0001, IMG_0002 and VID_0001. The all-media folder adds Screenshot_0001
        // for 4, and the video folder holds 1. The webp and empty files count nowhere.
        assertEquals(listOf("相机胶卷" to 4, "视频" to 1, "Camera" to 3, "Screenshots" to 1), folders!!.map { it.folderName to it.folderTotalNum })
        assertEquals(listOf(3, 1), pages.map { it.first.size })
        assertEquals(listOf(true, false), pages.map { it.second })
        assertFalse(pages.flatMap { it.first }.any { it == "skip.webp" || it == "empty.png" })
    }

    @Test
    fun openFilesAnswersTheDocumentsCopiedIntoAppStorage() {
        val host = hostWithMedia()
        // Queues what the simulated system picker will return: two media store URIs, in this
        // order.
        host.systemPicks.add(listOf(Uri.parse("content://media/external/file/3"), Uri.parse("content://media/external/file/1")))
        // Arguments are a maxCount of 1 and a prompt text.
        host.call("$plugin.openFiles", JSONArray().put(1).put("prompt"))
        host.waitFor(300)
        val files = JSONArray(host.callbacks.single().second as String)
        // Only file/3 is kept, and it must be the video.
        assertEquals(1, files.length()) // maxCount 1 keeps the first
        val file = files.getJSONObject(0)
        // The answer points at a copy in the app's external files folder, not at the media store
        // entry.
        assertTrue(file.getString("path").startsWith(host.app.getExternalFilesDir(null)!!.path))
        assertEquals("video/mp4", file.getString("mimeType"))
        assertEquals(File("examples/media/Camera/VID_0001.mp4").length(), file.getLong("size"))
    }

    @Test
    fun backgroundingDuringThePickerIsReportedOnce() {
        val host = hostWithMedia()
        host.openGallery("openSinglePhoto")
        // Pressing home while the picker is open sends the app to the background. Back then leaves
        // the picker.
        host.home()
        host.back()
        host.waitFor(300)
        host.call("$plugin.consumeDidBackgroundDuringPicker")
        host.call("$plugin.consumeDidBackgroundDuringPicker")
        val answers = host.callbacks.filter { it.first.endsWith("consumeDidBackgroundDuringPicker") }.map { it.second }
        // The flag is read and cleared, so the first call answers true and the second false.
        assertEquals(listOf(true, false), answers)
    }

    @Test
    fun openMediaRoutesToTheActionOfItsSourcesAndTypes() {
        val app = org.robolectric.RuntimeEnvironment.getApplication()
        // A module built over the application without a host, so started activities can be read
        // straight from the shadow.
        val module = SelectorModule().apply { mUniSDKInstance = UniSDKInstance(app) }
        fun action(options: String): Int {
            module.openMedia(JSONObject(options), null)
            // Reads the action type of the activity that openMedia started, or 0 if the intent has
            // none.
            return shadowOf(app).nextStartedActivity.getIntExtra("action_type", 0)
        }
        assertEquals(4, action("""{"sourceType":["album"],"mediaType":["image"]}"""))
        assertEquals(3, action("""{"sourceType":["album"],"mediaType":["video"]}"""))
        // Empty options route the same way as album videos.
        assertEquals(3, action("""{}"""))
        assertEquals(7, action("""{"sourceType":["camera"]}"""))
        // Plain strings are accepted as well as one-element arrays.
        assertEquals(2, action("""{"sourceType":"camera","mediaType":"video"}"""))
        assertEquals(8, action("""{"sourceType":["camera"],"mediaType":["image"]}"""))
    }
}
