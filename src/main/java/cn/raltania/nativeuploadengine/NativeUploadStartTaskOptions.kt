/*
 * Builds one task's options from a JSON object: a missing taskId or objectKey becomes an empty
 * string, isKms defaults to false, and headers come from parseHeaders on the optional headers
 * object.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONObject

data class NativeUploadStartTaskOptions(
  val taskId: String,
  val objectKey: String,
  val headers: Map<String, String>,
  val isKms: Boolean
) {
  companion object {
    fun parse(json: JSONObject): NativeUploadStartTaskOptions {
      return NativeUploadStartTaskOptions(
        taskId = json.optString("taskId"),
        objectKey = json.optString("objectKey"),
        headers = parseHeaders(json.optJSONObject("headers")),
        isKms = json.optBoolean("isKms", false)
      )
    }
  }
}
