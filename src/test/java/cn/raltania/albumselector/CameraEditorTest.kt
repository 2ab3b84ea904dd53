/*
 * These tests drive the album selector's camera and editor through UniHost. Each test opens the
 * camera with a plugin call, taps or holds views by id, and waits in real time. It then reads the
 * file path from the single callback to check pixels, sizes or lengths. waitUntil polls in 50 ms
 * steps for up to 20 s and returns without failing, so the next assertion is what reports a
 * timeout.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.view.View
import cn.raltania.host.UniHost
import cn.raltania.host.device.DeviceMediaStore
import cn.raltania.unihost.R
import com.priromex.multimedia.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraEditorTest {
    @Test
    fun tapTakesPhotoThatTheEditorDoodlesAndHandsBack() {
        val host = UniHost()
        host.takePhotoIntoTheEditor()
        host.click("rb_doodle")
        host.click("image_canvas", holdMs = 50)
        val pixels = host.doneAndHandedBack().pixels()
        // the camera's plain grey picture, with the red doodle where it was touched
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 120 })
        assertTrue(pixels.any { Color.red(it) in 100..160 && Color.green(it) in 100..160 })
    }

    @Test
    fun holdRecordsUntilReleaseAndConfirmHandsBackTheVideo() {
        val host = UniHost()
        host.call("uni_plugin_album_selector.openUnifiedCamera", JSONArray().put(30))
        // longer than the fragment's 600 ms long-press delay, shorter than the button's own
        host.click("pvLayout", holdMs = 1200)
        // single() requires exactly one file in the app's movies directory, which each test's
        // fresh app starts without.
        val recording = host.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.single()
        val recorded = recording.length()
        host.waitFor(300)
        // The length after another 300 ms must equal the length at release, showing that recording
        // stopped when the finger lifted.
        assertTrue(recorded > 0 && recording.length() == recorded)
        assertTrue(host.topActivity() is AlbumSelectorVideoPreviewActivity)

        host.click("btnConfirm")
        host.waitUntil { host.callbacks.isNotEmpty() }
        // The callback's data is a string holding a JSON array of paths; its first entry is the
        // copy handed back.
        val copy = File(JSONArray(host.callbacks.single().second as String).getString(0))
        assertEquals(recorded, copy.length())
    }

    @Test
    fun closeInPreviewDropsTheVideoAndKeepsTheCamera() {
        val host = UniHost()
        host.call("uni_plugin_album_selector.openCameraForVideo", JSONArray().put(30))
        host.click("pvLayout", holdMs = 1200)
        host.click("tvClose")
        assertTrue(host.topActivity() is MainActivity)
        // Closing the preview answers nothing, so the camera call stays open.
        assertTrue(host.callbacks.isEmpty())
    }

    @Test
    fun undoTakesBackOnlyTheCurrentModesEdits() {
        val host = UniHost()
        val editor = host.takePhotoIntoTheEditor()
        // The undo button is looked up once, and isShown then shows its visibility as the modes
        // change.
        val undo = editor.requireViewById<View>(R.id.btn_undo)
        fun stroke() = host.click("image_canvas", holdMs = 50)

        host.click("rb_doodle")
        stroke()
        assertTrue(undo.isShown)
        host.click("rb_mosaic")
        assertFalse(undo.isShown)
        stroke()
        // the host taps only a shown view
        host.click("btn_undo")
        assertFalse(undo.isShown)
        host.click("rb_doodle")
        assertTrue(undo.isShown)
        // in clip mode undo drops the pending clip (here a quarter turn)
        host.click("btn_clip")
        host.click("ib_clip_rotate")
        host.click("btn_undo")
        assertFalse(undo.isShown)

        // The camera's picture, passed to the editor as the IMAGE_URI extra. Equal sizes show that
        // the undone quarter turn was not applied; a kept turn would swap width and height.
        val input = host.bitmapAt(Uri.parse(editor.intent.getStringExtra("IMAGE_URI")))
        val saved = host.doneAndHandedBack()
        assertEquals(input.width to input.height, saved.width to saved.height)
        assertTrue(saved.pixels().any { Color.red(it) > 200 && Color.green(it) < 120 })
    }

    @Test
    fun aFailedWriteOfTheEditCancels() {
        val host = UniHost()
        // Registers the store under the "fulldisk" authority, so the editor's output uri below
        // resolves to it.
        Robolectric.setupContentProvider(FullDiskMediaStore::class.java, "fulldisk")
        val input = Uri.fromFile(File("examples/media/Camera/IMG_0001.png"))
        // Started from the application context, so the intent needs FLAG_ACTIVITY_NEW_TASK; pump
        // then launches it as the top screen.
        host.app.startActivity(ScopedUndoImageEditActivity.createIntent(host.app, input, Uri.parse("content://fulldisk/external/images/media/1"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        host.pump()
        val editor = host.topActivity()
        host.click("iBtnDone")
        host.waitUntil { editor.isFinishing }
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).resultCode)
    }

    /** The device's media store on a full disk: its files open for writing, but take no bytes. */
    class FullDiskMediaStore : DeviceMediaStore() {
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File.createTempFile("full", ".jpg"), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    /** Opens the in-app camera and takes a photo, which it hands to the editor. */
    private fun UniHost.takePhotoIntoTheEditor(): Activity {
        call("uni_plugin_album_selector.openCameraForImage")
        // With no hold and a click listener present, the host performs a plain click, which takes
        // a still photo rather than a recording.
        click("pvLayout")
        waitUntil { topActivity() is ScopedUndoImageEditActivity }
        return topActivity()
    }

    /** Taps Done in the editor: the picture that the camera call answers with. */
    private fun UniHost.doneAndHandedBack(): Bitmap {
        click("iBtnDone")
        waitUntil { callbacks.isNotEmpty() }
        return bitmapAt(Uri.parse(JSONArray(callbacks.single().second as String).getString(0)))
    }

    /**
     * The !! throws when the resolver opens no stream for the uri.
     */
    private fun UniHost.bitmapAt(uri: Uri): Bitmap = app.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)

    /**
     * Pixels in row-major order with a stride of width, so index y * width + x is pixel (x, y).
     */
    private fun Bitmap.pixels() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }

    private fun UniHost.waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        // Each waitFor(50) moves the main looper and the clock on, so work the condition depends
        // on can finish.
        while (!done() && System.currentTimeMillis() < end) waitFor(50)
    }
}
