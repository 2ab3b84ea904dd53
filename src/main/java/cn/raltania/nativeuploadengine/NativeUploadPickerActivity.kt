/*
 * Hosts the system document picker for one selection round and hands the outcome to
 * NativeUploadPickerStore before finishing. onCreate reads the max count and MIME types from its
 * intent and launches ACTION_OPEN_DOCUMENT through pickerLauncher. The launcher callback collects
 * the picked URIs, tries to keep persistable read access to each, and dispatches them; a cancel
 * dispatches an empty list, and a launch that throws dispatches an error. A store listener must be
 * registered before this activity starts, otherwise the store only logs the result.
 */
package cn.raltania.nativeuploadengine

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.FragmentActivity

class NativeUploadPickerActivity : FragmentActivity() {
    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != RESULT_OK) {
            Log.d(TAG, "picker result cancelled, resultCode=${result.resultCode}")
            NativeUploadPickerStore.dispatch(emptyList())
            finish()
            return@registerForActivityResult
        }
        val intent = result.data
        val uris = mutableListOf<Uri>()
        val clipData = intent?.clipData
        // Multiple selections arrive in clipData, while a single pick may set only data, so both
        // are checked.
        if (clipData != null) {
            for (index in 0 until clipData.itemCount) {
                val uri = clipData.getItemAt(index)?.uri ?: continue
                grantPersistable(uri)
                uris += uri
            }
        } else {
            intent?.data?.let { uri ->
                grantPersistable(uri)
                uris += uri
            }
        }
        Log.d(TAG, "picker result ok, uriCount=${uris.size}")
        NativeUploadPickerStore.dispatch(uris)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Recreated while the picker is open (rotation, process death): the restored launcher gets
        // that picker's result, so no second one is launched.
        if (savedInstanceState != null) return
        // maxCount only decides whether multiple selection is allowed; this activity does not cap
        // how many URIs come back.
        val maxCount = intent.getIntExtra(EXTRA_MAX_COUNT, 30).coerceAtLeast(1)
        val mimeTypes = intent.getStringArrayExtra(EXTRA_MIME_TYPES) ?: arrayOf("*/*")
        Log.d(TAG, "picker launch, maxCount=$maxCount, mimeTypes=${mimeTypes.joinToString()}")
        val pickerIntent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = if (mimeTypes.size == 1) mimeTypes.first() else "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        }
        runCatching {
            pickerLauncher.launch(pickerIntent)
        }.onFailure { error ->
            Log.w(TAG, "picker launch failed, message=${error.message}", error)
            NativeUploadPickerStore.dispatchError(error.message ?: "文件选择器启动失败")
            finish()
        }
    }

    /**
     * Failures are swallowed, for example when the provider offers no persistable grant, so the
     * URI is still dispatched.
     */
    private fun grantPersistable(uri: Uri) {
        runCatching {
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
        const val EXTRA_MAX_COUNT = "maxCount"
        const val EXTRA_MIME_TYPES = "mimeTypes"
    }
}
