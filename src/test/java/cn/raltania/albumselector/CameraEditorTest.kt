package cn.raltania.albumselector

import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.view.View
import cn.raltania.host.UniHost
import cn.raltania.unihost.R
import com.priromex.multimedia.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraEditorTest {
    @Test
    fun tapTakesPhotoThatTheEditorDoodlesAndHandsBack() {
        val host = UniHost()
        host.call("uni_plugin_album_selector.openCameraForImage")
        host.click("pvLayout")
        host.waitUntil { host.topActivity() is ScopedUndoImageEditActivity }
        host.click("rb_doodle")
        host.click("image_canvas", holdMs = 50)
        host.click("iBtnDone")
        host.waitUntil { host.callbacks.isNotEmpty() }

        val uri = Uri.parse(JSONArray(host.callbacks.single().second as String).getString(0))
        val edited = host.app.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
        val pixels = IntArray(edited.width * edited.height)
        edited.getPixels(pixels, 0, edited.width, 0, 0, edited.width, edited.height)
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
        val recording = host.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES)!!.listFiles()!!.single()
        val recorded = recording.length()
        host.waitFor(300)
        assertTrue(recorded > 0 && recording.length() == recorded)
        assertTrue(host.topActivity() is AlbumSelectorVideoPreviewActivity)

        host.click("btnConfirm")
        host.waitUntil { host.callbacks.isNotEmpty() }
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
        assertTrue(host.callbacks.isEmpty())
    }

    @Test
    fun undoTakesBackOnlyTheCurrentModesEdits() {
        val host = UniHost()
        host.call("uni_plugin_album_selector.openCameraForImage")
        host.click("pvLayout")
        host.waitUntil { host.topActivity() is ScopedUndoImageEditActivity }
        val editor = host.topActivity()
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

        val input = host.app.contentResolver.openInputStream(Uri.parse(editor.intent.getStringExtra("IMAGE_URI")))!!.use(BitmapFactory::decodeStream)
        host.click("iBtnDone")
        host.waitUntil { host.callbacks.isNotEmpty() }
        val uri = Uri.parse(JSONArray(host.callbacks.single().second as String).getString(0))
        val saved = host.app.contentResolver.openInputStream(uri)!!.use(BitmapFactory::decodeStream)
        assertEquals(input.width to input.height, saved.width to saved.height)
        val pixels = IntArray(saved.width * saved.height)
        saved.getPixels(pixels, 0, saved.width, 0, 0, saved.width, saved.height)
        assertTrue(pixels.any { Color.red(it) > 200 && Color.green(it) < 120 })
    }

    private fun UniHost.waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) waitFor(50)
    }
}
