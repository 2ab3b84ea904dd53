/*
 * Turns a JSON string into a list of upload task options, one per usable entry. The entries come
 * from the first of "uris", "files" or "tasks" that holds an array. Each entry is either an object
 * with optional metadata or a bare location string. A top-level maxSize, which defaults to
 * 524288000, applies to entries that do not set their own. Entries of any other type, and entries
 * with no location, are dropped without error.
 */
package cn.raltania.nativeuploadengine

import android.net.Uri
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

data class NativeUploadUriTaskOptions(
  val uri: Uri,
  val clientTaskId: String,
  val fileName: String?,
  val size: Long?,
  val mimeType: String?,
  val maxSize: Long?
) {
  companion object {
    @Throws(JSONException::class)
    fun parseMaxSize(raw: String?): Long {
      // Null, empty or whitespace-only input becomes "{}", so the default is returned. Text that
      // is not a JSON object throws JSONException.
      val json = JSONObject(raw?.trim()?.takeIf { it.isNotEmpty() } ?: "{}")
      return json.optLong("maxSize", 524288000L)
    }

    @Throws(JSONException::class)
    fun parse(raw: String?): List<NativeUploadUriTaskOptions> {
      val json = JSONObject(raw?.trim()?.takeIf { it.isNotEmpty() } ?: "{}")
      // optJSONArray gives null when a key is missing or does not hold an array, so the chain
      // falls through to the next key and finally to an empty list.
      val tasksArray = json.optJSONArray("uris")
        ?: json.optJSONArray("files")
        ?: json.optJSONArray("tasks")
        ?: JSONArray()
      val maxSize = json.optLong("maxSize", 524288000L)
      val options = mutableListOf<NativeUploadUriTaskOptions>()

      for (index in 0 until tasksArray.length()) {
        val raw = tasksArray.opt(index)
        val task = when (raw) {
          is JSONObject -> parseObject(raw, maxSize)
          is String -> parseString(raw, maxSize)
          else -> null
        }
        if (task != null) options.add(task)
      }

      return options
    }

    private fun parseObject(json: JSONObject, defaultMaxSize: Long): NativeUploadUriTaskOptions? {
      // ifBlank makes a whitespace-only "uri" fall through to "url" and then to "path".
      val rawUri = json.optString("uri").ifBlank { json.optString("url") }.ifBlank {
        json.optString("path")
      }.trim()
      if (rawUri.isEmpty()) return null

      return NativeUploadUriTaskOptions(
        uri = parseUri(rawUri),
        clientTaskId = json.optString("clientTaskId").ifBlank {
          json.optString("taskId")
        }.trim(),
        fileName = json.optString("fileName").ifBlank { json.optString("name") }.trim().ifEmpty {
          null
        },
        size = json.optLong("size", 0L).takeIf { it > 0L },
        mimeType = json.optString("mimeType").ifBlank { json.optString("mime") }.trim().ifEmpty {
          null
        },
        maxSize = json.optLong("maxSize", defaultMaxSize).takeIf { it > 0L }
      )
    }

    private fun parseString(rawUri: String, maxSize: Long): NativeUploadUriTaskOptions? {
      val trimmed = rawUri.trim()
      if (trimmed.isEmpty()) return null
      return NativeUploadUriTaskOptions(
        uri = parseUri(trimmed),
        clientTaskId = "",
        fileName = null,
        size = null,
        mimeType = null,
        maxSize = maxSize
      )
    }

    private fun parseUri(rawUri: String): Uri {
      // Only these two prefixes are parsed as URIs. Anything else is a file path, so
      // "/sdcard/a.jpg" becomes a file URI for that path.
      return if (rawUri.startsWith("file://") || rawUri.startsWith("content://")) {
        Uri.parse(rawUri)
      } else {
        Uri.fromFile(File(rawUri))
      }
    }
  }
}
