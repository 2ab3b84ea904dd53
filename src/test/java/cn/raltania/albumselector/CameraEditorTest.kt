package cn.raltania.albumselector

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import cn.raltania.host.UniHost
import cn.raltania.unihost.R
import com.priromex.multimedia.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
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
        val app = RuntimeEnvironment.getApplication()
        val input = File(app.cacheDir, "in.jpg")
        input.outputStream().use { Bitmap.createBitmap(300, 450, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        val output = File(app.cacheDir, "out.jpg")
        val editor = Robolectric.buildActivity(
            ScopedUndoImageEditActivity::class.java,
            ScopedUndoImageEditActivity.createIntent(app, Uri.fromFile(input), Uri.fromFile(output)),
        ).setup().get()
        val undo = editor.requireViewById<View>(R.id.btn_undo)
        fun click(id: Int) = editor.requireViewById<View>(id).performClick().also { shadowOf(Looper.getMainLooper()).idle() }
        fun stroke() {
            val canvas = editor.requireViewById<View>(R.id.image_canvas)
            val t = SystemClock.uptimeMillis()
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, action, canvas.width / 2f, canvas.height / 2f, 0))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }

        click(R.id.rb_doodle)
        stroke()
        assertEquals(View.VISIBLE, undo.visibility)
        click(R.id.rb_mosaic)
        assertEquals(View.GONE, undo.visibility)
        stroke()
        click(R.id.btn_undo)
        assertEquals(View.GONE, undo.visibility)
        click(R.id.rb_doodle)
        assertEquals(View.VISIBLE, undo.visibility)
        // in clip mode undo drops the pending clip (here a quarter turn)
        click(R.id.btn_clip)
        click(R.id.ib_clip_rotate)
        assertEquals(View.VISIBLE, undo.visibility)
        click(R.id.btn_undo)
        assertEquals(View.GONE, undo.visibility)

        click(R.id.iBtnDone)
        val end = System.currentTimeMillis() + 10_000
        while (!editor.isFinishing && System.currentTimeMillis() < end) Thread.sleep(10).also { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10)) }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals(Uri.fromFile(output), shadowOf(editor).resultIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java))
        val saved = BitmapFactory.decodeFile(output.path)
        assertEquals(300 to 450, saved.width to saved.height)
        assertTrue(Color.red(saved.getPixel(150, 225)) > 200)
    }

    private fun UniHost.waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) waitFor(50)
    }
}
