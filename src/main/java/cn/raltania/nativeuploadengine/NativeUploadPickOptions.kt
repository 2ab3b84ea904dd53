/*
 * Turns an optional JSON string into picker options and fills every missing field with a default.
 * A null or blank string gives all defaults, while malformed non-blank JSON throws JSONException.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NativeUploadPickOptions(
    val scene: String,
    val mediaTypes: Set<String>,
    val sourceType: String,
    val maxCount: Int,
    val maxVideoCount: Int?,
    val maxSize: Long,
    val allowMixedSelection: Boolean
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(raw: String?): NativeUploadPickOptions {
            val json = raw?.trim()?.takeIf { it.isNotEmpty() }?.let(::JSONObject) ?: JSONObject()
            return NativeUploadPickOptions(
                scene = json.optString("scene", "vault"),
                mediaTypes = json.optJSONArray("mediaTypes").toStringSet(),
                sourceType = json.optString("sourceType", "album").trim().lowercase().ifEmpty { "album" },
                maxCount = json.optInt("maxCount", 30).coerceIn(1, 30),
                maxVideoCount = json.optInt("maxVideoCount", 0).takeIf { it > 0 }?.coerceIn(1, 30),
                maxSize = json.optLong("maxSize", 500L * 1024 * 1024),
                allowMixedSelection = json.optBoolean("allowMixedSelection", true)
            )
        }

        /**
         * Entries are trimmed and lowercased, and blank ones are skipped. A missing, empty or
         * all-blank array falls back to image, video and file.
         */
        private fun JSONArray?.toStringSet(): Set<String> {
            if (this == null || length() == 0) return setOf("image", "video", "file")
            val values = mutableSetOf<String>()
            for (index in 0 until length()) {
                val value = optString(index).trim().lowercase()
                if (value.isNotEmpty()) values += value
            }
            return values.ifEmpty { setOf("image", "video", "file") }
        }
    }
}
