/*
 * Turns the raw JSON string for disposing task artifacts into this value, with defaults so that a
 * missing payload still parses. Malformed JSON throws JSONException, which the module reports as
 * INVALID_OPTIONS.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NativeUploadDisposeTaskOptions(
    val taskIds: List<String>,
    val cancelActive: Boolean,
    val cleanupSource: Boolean,
    val removeRecord: Boolean,
) {
    companion object {
        @Throws(JSONException::class)
        fun parse(raw: String?): NativeUploadDisposeTaskOptions {
            // A null, empty or whitespace-only input becomes an empty object, which gives no task
            // ids and sets all three flags to true.
            val root = raw?.trim()?.takeIf { it.isNotEmpty() }?.let { JSONObject(it) } ?: JSONObject()
            val jsonIds = root.optJSONArray("taskIds") ?: JSONArray()
            return NativeUploadDisposeTaskOptions(
                taskIds = buildList {
                    for (index in 0 until jsonIds.length()) {
                        // Ids are trimmed, blanks are dropped and duplicates are removed in
                        // first-seen order, so [" a", "a", ""] yields ["a"].
                        val taskId = jsonIds.optString(index).trim()
                        if (taskId.isNotEmpty()) addAll(listOf(taskId))
                    }
                }.distinct(),
                cancelActive = root.optBoolean("cancelActive", true),
                cleanupSource = root.optBoolean("cleanupSource", true),
                removeRecord = root.optBoolean("removeRecord", true),
            )
        }
    }
}
