package cn.raltania.albumselector

import cn.raltania.host.UniHost
import com.priromex.multimedia.ui.MainActivity
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraEditorTest {
    @Test
    fun tapTakesPhotoAndDoneHandsBackEditedJpeg() {
        val host = UniHost(print = true)
        host.call("uni_plugin_album_selector.openCameraForImage", JSONArray())
        println("top=" + host.topActivity())
        assertTrue(host.topActivity() is MainActivity)
        val act = host.topActivity() as MainActivity
        val pv = act.findViewById<com.priromex.multimedia.camera.widget.PhotoVideoLayout>(cn.raltania.unihost.R.id.pvLayout)
        println("pv ${pv.width}x${pv.height} enabled=${pv.isEnabled} btn=${pv.photoVideoLayoutViewHolder.btnClickOrLong.width} en=${pv.photoVideoLayoutViewHolder.btnClickOrLong.isEnabled}")
        org.robolectric.shadows.ShadowLog.stream = System.out
        host.click("pvLayout")
        host.waitFor(300)
        println("pics=" + act.getExternalFilesDir(android.os.Environment.DIRECTORY_PICTURES)?.list()?.toList())
        println("insert=" + act.contentResolver.insert(android.provider.MediaStore.Images.Media.getContentUri(android.provider.MediaStore.VOLUME_EXTERNAL_PRIMARY), android.content.ContentValues()))
        println("pv enabled=${pv.isEnabled}")
        println("top=" + host.topActivity())
        assertTrue(host.topActivity() is ScopedUndoImageEditActivity)
        host.click("rb_doodle")
        host.click("image_canvas", holdMs = 50)
        host.click("iBtnDone")
        host.waitFor(500)
        println("callbacks=" + host.callbacks)
    }
}
