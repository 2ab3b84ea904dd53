/*
 * Single-slot relay between the picker activity and whatever waits for its result. register
 * replaces any earlier listener. dispatch and dispatchError each clear the slot before calling the
 * listener, so one registration gets at most one callback, and a listener can re-register from
 * inside it.
 */
package cn.raltania.nativeuploadengine

import android.net.Uri
import android.util.Log

object NativeUploadPickerStore {
    private const val TAG = "NativeUploadEngine"
    private var listener: Listener? = null

    fun register(listener: Listener) {
        this.listener = listener
        Log.d(TAG, "picker listener registered")
    }

    fun dispatch(uris: List<Uri>) {
        val current = listener
        listener = null
        // Without a registered listener the result is only logged and then lost.
        if (current == null) {
            Log.w(TAG, "picker dispatch skipped: listener missing, uriCount=${uris.size}")
            return
        }
        Log.d(TAG, "picker dispatch picked, uriCount=${uris.size}")
        current.onPicked(uris)
    }

    fun dispatchError(message: String) {
        val current = listener
        listener = null
        if (current == null) {
            Log.w(TAG, "picker dispatch error skipped: listener missing, message=$message")
            return
        }
        Log.w(TAG, "picker dispatch error, message=$message")
        current.onPickError(message)
    }

    interface Listener {
        fun onPicked(uris: List<Uri>)
        fun onPickError(message: String)
    }
}
