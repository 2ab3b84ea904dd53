/*
 * Hands a finished camera recording to a full-screen preview and passes the preview's accepted
 * result back to the owning camera fragment, through the result launcher registered in the
 * constructor.
 */
package cn.raltania.albumselector

import android.content.Intent
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.priromex.multimedia.camera.ui.camera.BaseCameraFragment
import com.priromex.multimedia.camera.ui.camera.manager.CameraVideoViewManager
import java.lang.ref.WeakReference

class AlbumSelectorCameraVideoViewManager(baseCameraFragment: BaseCameraFragment<*, *, *>) :
    CameraVideoViewManager(baseCameraFragment) {

    private val fragmentRef = WeakReference(baseCameraFragment)

    /**
     * Registration happens in the constructor, so this manager must be built before the fragment
     * reaches STARTED, since AndroidX rejects later registration.
     */
    private val previewVideoActivityResult: ActivityResultLauncher<Intent> =
        baseCameraFragment.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == android.app.Activity.RESULT_OK && result.data != null) {
                // Only an OK result carrying data is forwarded; a cancel or an empty result leaves
                // the fragment untouched.
                fragmentRef.get()?.commitVideoSuccess(result.data!!)
            }
        }

    override fun onRecordSuccess(path: String, uri: String) {
        // If the fragment has already been collected, the recording is dropped without opening the
        // preview.
        val fragment = fragmentRef.get() ?: return
        fragment.photoVideoLayout.reset()
        // The true flag asks the preview to compress the video before returning it.
        previewVideoActivityResult.launch(
            AlbumSelectorVideoPreviewActivity.createIntent(
                fragment.requireContext(),
                path,
                uri,
                true
            )
        )
        fragment.photoVideoLayout.isEnabled = true
    }
}
