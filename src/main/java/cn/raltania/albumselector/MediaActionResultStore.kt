/*
 * Passes a picker result from the dispatching side to a single registered listener. If no listener
 * is registered, the result is kept as pending until the next registration. Both dispatch and
 * registration clear the listener on delivery, so each registration receives at most one result.
 * Separately, it records whether the app went to the background during an open picker session, and
 * the caller reads that once.
 */
package cn.raltania.albumselector

import android.util.Log

object MediaActionResultStore {

    private const val TAG = "MediaActionResultStore"

    interface Listener {
        fun onMediaPicked(uris: List<MediaUri>)
    }

    private var listener: Listener? = null
    /**
     * Holds at most one undelivered result; a second dispatch with no listener replaces the first.
     */
    private var pendingUris: List<MediaUri>? = null
    private var pickerSessionActive = false
    private var appBackgroundedDuringPicker = false

    fun registerListener(listener: Listener) {
        this.listener = listener
        val count = pendingUris?.size ?: 0
        Log.d(TAG, "registerListener: listener=$listener, pendingCount=$count")
        // The pending result is cleared before delivery, so it reaches only one listener, and that
        // listener is used up by it, as by a dispatch.
        pendingUris?.let {
            pendingUris = null
            this.listener = null
            listener.onMediaPicked(it)
        }
    }

    fun unregisterListener(listener: Listener) {
        // Only the listener currently registered can clear itself; a stale one is ignored.
        if (this.listener == listener) {
            this.listener = null
            Log.d(TAG, "unregisterListener: listener=$listener")
        }
    }

    fun dispatch(uris: List<MediaUri>) {
        Log.d(TAG, "dispatch: uriCount=${uris.size}, uris=$uris")
        // Any dispatch ends the picker session, whether or not the result is delivered.
        pickerSessionActive = false
        val current = listener
        listener = null
        if (current != null) {
            current.onMediaPicked(uris)
        } else {
            pendingUris = uris
            Log.d(TAG, "dispatch: no active listener, store as pending")
        }
    }

    fun markPickerSessionStarted() {
        pickerSessionActive = true
        appBackgroundedDuringPicker = false
        Log.d(TAG, "markPickerSessionStarted")
    }

    fun markAppBackgroundedDuringPicker() {
        // Backgrounding outside a session is not recorded.
        if (!pickerSessionActive) return
        appBackgroundedDuringPicker = true
        Log.d(TAG, "markAppBackgroundedDuringPicker")
    }

    /**
     * Reads and resets both flags, so a second call returns false until a new session is started
     * and backgrounded.
     */
    fun consumeDidBackgroundDuringPicker(): Boolean {
        val value = appBackgroundedDuringPicker
        appBackgroundedDuringPicker = false
        pickerSessionActive = false
        Log.d(TAG, "consumeDidBackgroundDuringPicker: result=$value")
        return value
    }
}
