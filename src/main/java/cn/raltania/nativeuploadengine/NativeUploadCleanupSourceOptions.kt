/*
 * Parses an optional JSON string into a list of unique, trimmed task IDs taken from its taskIds
 * array.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NativeUploadCleanupSourceOptions(val taskIds: List<String>) {
  companion object {
    @Throws(JSONException::class)
    fun parse(raw: String?): NativeUploadCleanupSourceOptions {
      // Null or blank input yields an empty list instead of an error; malformed JSON still throws
      // JSONException.
      val options = if (raw?.trim().isNullOrEmpty()) JSONObject() else JSONObject(raw!!.trim())
      val taskIds = mutableListOf<String>()
      val array = options.optJSONArray("taskIds") ?: JSONArray()
      for (index in 0 until array.length()) {
        val taskId = array.optString(index)?.trim()
        if (!taskId.isNullOrEmpty()) taskIds += taskId
      }
      // Keeps first occurrences in their order, so [" a", "b", "a"] gives ["a", "b"].
      return NativeUploadCleanupSourceOptions(taskIds.distinct())
    }
  }
}
