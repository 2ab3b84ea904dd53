/*
 * Exposes media, camera and file pickers to uni-app JavaScript by building an Intent for
 * MediaActionActivity with an action type and extras, then starting it. Before each launch, the
 * open method stores the JS callback and a callback mode in module fields and registers one shared
 * listener with MediaActionResultStore. When the store reports picked media, the listener formats
 * the list as a paths array, a file-object array or a result object, depending on the mode set
 * last. Callback and mode are single fields, so a later open call changes where and how a pending
 * result is delivered.
 */
package cn.raltania.albumselector

import android.app.Activity
import android.content.Intent
import android.util.Log
import io.dcloud.feature.uniapp.annotation.UniJSMethod
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniModule
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

class SelectorModule: UniModule() {

    private val TAG = "SelectorModule"
    /**
     * Each open method overwrites this, and the listener invokes whatever is stored at result
     * time; safe calls let a null callback pass silently.
     */
    private var mCallback: UniJSCallback? = null
    /**
     * Picks the output shape in the listener: openFiles sets files, openMedia sets result, and
     * every other opener sets paths.
     */
    private var callbackMode: String = CALLBACK_MODE_PATHS
    /**
     * In this class it is only used to encode the array of paths into a JSON array string, so the
     * decoding options have no effect here.
     */
    private var json = Json{
        isLenient = true
        ignoreUnknownKeys = true
        coerceInputValues = true
    }

    /**
     * A single instance is passed to registerListener by every open method, so the store always
     * receives the same object.
     */
    private val mediaResultListener = object : MediaActionResultStore.Listener {
        override fun onMediaPicked(uris: List<MediaUri>) {
            Log.d(TAG, "onMediaPicked: callbackMode=${callbackMode}, uriCount=${uris.size}, uris=$uris")
            // Null fields become an empty string or 0, so every entry carries all five keys, and
            // the path is written under both path and tempFilePath.
            val fileArray = JSONArray()
            uris.forEach { uri ->
                fileArray.put(
                    JSONObject().apply {
                        put("path", uri.path ?: "")
                        put("tempFilePath", uri.path ?: "")
                        put("name", uri.name ?: "")
                        put("size", uri.size ?: 0L)
                        put("mimeType", uri.mimeType ?: "")
                    }
                )
            }
            if (callbackMode == CALLBACK_MODE_FILES) {
                mCallback?.invoke(fileArray.toString())
            } else if (callbackMode == CALLBACK_MODE_RESULT) {
                // An empty list is reported as a cancellation. No uris gives success false,
                // cancelled true and an empty files array, while two uris give success true and
                // cancelled false.
                val resultJson = JSONObject().apply {
                    put("success", uris.isNotEmpty())
                    put("cancelled", uris.isEmpty())
                    put("message", if (uris.isEmpty()) "用户取消选择" else "选择成功")
                    put("files", fileArray)
                }
                mCallback?.invoke(resultJson.toString())
            } else {
                // Uris with a null path are dropped rather than sent as empty strings. For
                // example, three uris where one has a null path yield a two-element array.
                val paths = uris.mapNotNull { it.path }.toTypedArray()
                mCallback?.invoke(json.encodeToString(paths))
            }
        }
    }

    @UniJSMethod(uiThread = true)
    fun openSinglePhoto(callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_PICK_SINGLE_MEDIA)
        }
        // The listener is registered before startActivity, so it is already in place when the
        // activity can report a result.
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openSinglePhoto: intent=$intent")

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android. An Activity context launches without it.
        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openMultiplePhoto(maxCount: Int? = PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS
        Log.d(TAG, "openMultiplePhoto: $maxCount")

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_PICK_MULTIPLE_MEDIA)
            putExtra(MediaActionActivity.EXTRA_MAX_ITEMS, maxCount)
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openMultiplePhoto: intent=$intent")
        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openVideoAndImage(maxItems: Int? = PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM, allowMixedSelection: Boolean? = false, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS
        // Null and false both become false, so the extra is always a concrete boolean.
        val allowMix = allowMixedSelection == true
        Log.d(TAG, "openVideoAndImage: maxItems=$maxItems, allowMixedSelection=$allowMix")

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_PICK_MEDIA)
            putExtra(MediaActionActivity.EXTRA_MAX_ITEMS, maxItems)
            putExtra(MediaActionActivity.EXTRA_ALLOW_MIXED_SELECTION, allowMix)
            // The album media type is fixed to all here, whatever the other arguments are.
            putExtra(MediaActionActivity.EXTRA_MEDIA_TYPE, "all")
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openVideoAndImage: maxItems=$maxItems, allowMixedSelection=$allowMix, extras=${intent.extras}")

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openCameraForImage(callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_OPEN_CAMERA_IMAGE)
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openCameraForImage: intent=$intent")

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openCameraForVideo(maxDuration: Int? = null, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS
        // Null stays null and the extra is then omitted, while values below 1 are raised to 1. For
        // example, -5 becomes 1 and 30 stays 30.
        val normalizedDuration = maxDuration?.coerceAtLeast(1)

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_RECORD_VIDEO)
            // Unlike openUnifiedCamera, this also sets EXTRA_MEDIA_TYPE to video.
            putExtra(MediaActionActivity.EXTRA_MEDIA_TYPE, "video")
            normalizedDuration?.let {
                putExtra(MediaActionActivity.EXTRA_MAX_DURATION, it)
            }
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openCameraForVideo: maxDuration=$normalizedDuration, intent=$intent")

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openUnifiedCamera(maxDuration: Int? = null, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_PATHS
        val normalizedDuration = maxDuration?.coerceAtLeast(1)

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_OPEN_CAMERA_MEDIA)
            normalizedDuration?.let {
                putExtra(MediaActionActivity.EXTRA_MAX_DURATION, it)
            }
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openUnifiedCamera: maxDuration=$normalizedDuration, intent=$intent")

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openFiles(maxCount: Int? = PictureSelectorHelper.DEFAULT_MAX_SELECT_NUM, category: String? = FILE_CATEGORY_PROMPT, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_FILES
        Log.d(TAG, "openFiles: maxCount=$maxCount, category=$category")

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, MediaActionActivity.ACTION_PICK_FILES)
            putExtra(MediaActionActivity.EXTRA_MAX_ITEMS, maxCount)
            // A null category falls back to the prompt category even when JS passes null
            // explicitly.
            putExtra(MediaActionActivity.EXTRA_FILE_CATEGORY, category ?: FILE_CATEGORY_PROMPT)
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(TAG, "openFiles: intent=$intent")

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun openMedia(options: JSONObject?, callback: UniJSCallback?) {
        mCallback = callback
        this.callbackMode = CALLBACK_MODE_RESULT

        // The count defaults to 1 when options are null, the key is missing or the value is not
        // numeric, and values below 1 are raised to 1. For example, 0 becomes 1 and 9 stays 9.
        val count = options?.optInt("count", 1)?.coerceAtLeast(1) ?: 1
        val mediaTypes = parseOptionList(options, "mediaType")
        val sourceTypes = parseOptionList(options, "sourceType")
        val allowMixedSelection = options?.optBoolean("allowMixedSelection", false) == true
        val maxDuration = parsePositiveIntOption(options, "maxDuration")

        // An empty list means no restriction, so an omitted sourceType enables both camera and
        // album, and an omitted mediaType enables both image and video. An unknown value such as
        // ["file"] makes the list non-empty but matches neither type, so hasImage and hasVideo are
        // both false.
        val hasCamera = sourceTypes.isEmpty() || "camera" in sourceTypes
        val hasAlbum = sourceTypes.isEmpty() || "album" in sourceTypes
        val hasImage = mediaTypes.isEmpty() || "image" in mediaTypes
        val hasVideo = mediaTypes.isEmpty() || "video" in mediaTypes
        // This is computed independently of actionType, so camera actions still receive a media
        // type extra.
        val resolvedMediaType = resolveAlbumMediaType(mediaTypes)

        // Camera-only sources pick a camera action; anything else goes to the album picker
        val actionType = when {
            // Camera is used only when album is absent. For example, sourceType ["camera"] with
            // mediaType ["video"] gives ACTION_RECORD_VIDEO, while the same with ["image"] gives
            // ACTION_OPEN_CAMERA_IMAGE.
            hasCamera && !hasAlbum && hasImage && hasVideo -> MediaActionActivity.ACTION_OPEN_CAMERA_MEDIA
            hasCamera && !hasAlbum && hasVideo && !hasImage -> MediaActionActivity.ACTION_RECORD_VIDEO
            hasCamera && !hasAlbum -> MediaActionActivity.ACTION_OPEN_CAMERA_IMAGE
            // Reached whenever album is present or both sources are absent. With no options at
            // all, every flag is true and the result is ACTION_PICK_MEDIA.
            hasImage && hasVideo -> MediaActionActivity.ACTION_PICK_MEDIA
            // Any selection that includes video without the camera goes to ACTION_PICK_MEDIA;
            // image-only goes to ACTION_PICK_SINGLE_MEDIA.
            hasVideo && !hasImage -> MediaActionActivity.ACTION_PICK_MEDIA
            else -> MediaActionActivity.ACTION_PICK_SINGLE_MEDIA
        }

        val intent = Intent(mUniSDKInstance.context, MediaActionActivity::class.java).apply {
            putExtra(MediaActionActivity.EXTRA_ACTION_TYPE, actionType)
            // The count and mixed-selection flag are sent for camera actions too, and the activity
            // decides whether to use them.
            putExtra(MediaActionActivity.EXTRA_MAX_ITEMS, count)
            putExtra(MediaActionActivity.EXTRA_ALLOW_MIXED_SELECTION, allowMixedSelection)
            putExtra(MediaActionActivity.EXTRA_MEDIA_TYPE, resolvedMediaType)
            maxDuration?.let {
                putExtra(MediaActionActivity.EXTRA_MAX_DURATION, it)
            }
        }
        MediaActionResultStore.registerListener(mediaResultListener)
        Log.d(
            TAG,
            "openMedia: options=$options, count=$count, mediaTypes=$mediaTypes, sourceTypes=$sourceTypes, allowMixedSelection=$allowMixedSelection, maxDuration=$maxDuration, actionType=$actionType, extras=${intent.extras}"
        )

        if (mUniSDKInstance.context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        mUniSDKInstance.context.startActivity(intent)
    }

    @UniJSMethod(uiThread = true)
    fun consumeDidBackgroundDuringPicker(callback: UniJSCallback?) {
        // Returns the store's value directly, without touching mCallback or callbackMode.
        callback?.invoke(MediaActionResultStore.consumeDidBackgroundDuringPicker())
    }

    /**
     * Accepts a JSONArray, a string holding a JSON array, or a comma-separated string. For
     * example, "image, video" and ["image","video"] both give [image, video], and "camera" gives
     * [camera].
     */
    private fun parseOptionList(options: JSONObject?, key: String): List<String> {
        if (options == null || !options.has(key)) return emptyList()
        val raw = options.opt(key) ?: return emptyList()
        if (raw is JSONArray) return parseJsonArray(raw)

        val str = raw.toString().trim()
        if (str.isEmpty()) return emptyList()
        // If the bracketed string fails to parse, the failure is only logged and the code falls
        // through to the plain split below.
        if (str.startsWith("[")) {
            try {
                return parseJsonArray(JSONArray(str))
            } catch (e: Exception) {
                Log.w(TAG, "parseOptionList: failed to parse json array for key=$key, raw=$str", e)
            }
        }

        // Tokens are trimmed of whitespace and surrounding single or double quotes, and empty
        // tokens are dropped, so "a,,b" gives [a, b].
        return str.removePrefix("[")
            .removeSuffix("]")
            .split(",")
            .mapNotNull { it.trim().trim('"', '\'' ).takeIf { token -> token.isNotEmpty() } }
    }

    private fun parseJsonArray(jsonArray: JSONArray?): List<String> {
        if (jsonArray == null) return emptyList()
        val result = mutableListOf<String>()
        for (i in 0 until jsonArray.length()) {
            // Items are trimmed and read via optString; blank items are skipped, so [" image ",
            // ""] gives [image].
            val item = jsonArray.optString(i).trim()
            if (item.isNotEmpty()) result.add(item)
        }
        return result
    }

    private fun parsePositiveIntOption(options: JSONObject?, key: String): Int? {
        if (options == null || !options.has(key)) return null
        // optInt returns the 0 fallback for a non-numeric value, and any non-positive result
        // becomes null so the caller omits the extra. For example, 15 stays 15, while 0 or -3 give
        // null.
        val value = options.optInt(key, 0)
        return if (value > 0) value else null
    }

    /**
     * This mirrors the image and video checks in openMedia. An empty list or ["image","video"]
     * gives all, ["video"] gives video, and ["file"] also gives all because neither flag is set.
     */
    private fun resolveAlbumMediaType(mediaTypes: List<String>): String {
        val hasImage = mediaTypes.isEmpty() || "image" in mediaTypes
        val hasVideo = mediaTypes.isEmpty() || "video" in mediaTypes
        return when {
            hasImage && !hasVideo -> "image"
            hasVideo && !hasImage -> "video"
            else -> "all"
        }
    }

    companion object {
        /**
         * These mode strings are only compared within this class, in the listener's branches.
         */
        private const val CALLBACK_MODE_PATHS = "paths"
        private const val CALLBACK_MODE_FILES = "files"
        private const val CALLBACK_MODE_RESULT = "result"
        private const val FILE_CATEGORY_PROMPT = "prompt"
    }
}
