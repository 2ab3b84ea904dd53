/*
 * Turns a JSON string into upload start settings: per-task options keyed by task id, plus shared
 * bucket, endpoint, credential and compression fields. Ids of parsed task objects come first in
 * the order. Ids from the bare taskIds array are appended after them when not already present.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONObject

data class NativeUploadStartOptions(
  val taskIds: List<String>,
  val bucket: String,
  val endpoint: String,
  val region: String,
  val accessKey: String,
  val secretKey: String,
  val securityToken: String,
  val expireTime: String,
  val compressImage: Boolean,
  val compressVideo: Boolean,
  val tasks: Map<String, NativeUploadStartTaskOptions>
) {
  companion object {
    fun parse(raw: String?): NativeUploadStartOptions {
      // Null, empty or whitespace-only input falls back to an empty object, so every field takes
      // its default; non-empty text that is not a JSON object makes the JSONObject constructor
      // throw.
      val json = raw?.trim()
        ?.takeIf(String::isNotEmpty)
        ?.let(::JSONObject)
        ?: JSONObject()

      val taskObjects = json.optJSONArray("tasks") ?: JSONArray()
      val tasks = mutableMapOf<String, NativeUploadStartTaskOptions>()
      val orderedTaskIds = mutableListOf<String>()
      for (index in 0 until taskObjects.length()) {
        val taskJson = taskObjects.getJSONObject(index)
        val parsed = NativeUploadStartTaskOptions.parse(taskJson)
        // Entries with a blank id are left out of both the map and the order; a repeated id is
        // added to the order twice, while the map keeps the last entry.
        if (parsed.taskId.isBlank()) continue
        orderedTaskIds.add(parsed.taskId)
        tasks[parsed.taskId] = parsed
      }

      val taskIdArray = json.optJSONArray("taskIds") ?: JSONArray()
      for (index in 0 until taskIdArray.length()) {
        val taskId = taskIdArray.optString(index).trim()
        // These ids are trimmed and skipped if already listed, so tasks [a] with taskIds [b, a]
        // gives the order [a, b]; ids added here have no map entry.
        if (taskId.isNotEmpty() && !orderedTaskIds.contains(taskId)) {
          orderedTaskIds.add(taskId)
        }
      }

      // Missing string keys become empty strings; image compression defaults to true and video
      // compression to false.
      return NativeUploadStartOptions(
        taskIds = orderedTaskIds,
        bucket = json.optString("bucket"),
        endpoint = json.optString("endpoint"),
        region = json.optString("region"),
        accessKey = json.optString("accessKey"),
        secretKey = json.optString("secretKey"),
        securityToken = json.optString("securityToken"),
        expireTime = json.optString("expireTime"),
        compressImage = json.optBoolean("compressImage", true),
        compressVideo = json.optBoolean("compressVideo", false),
        tasks = tasks
      )
    }
  }
}
