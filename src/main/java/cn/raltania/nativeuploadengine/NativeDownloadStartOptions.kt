/*
 * Turns a JSON payload into a list of download requests, each naming a storage object, the local
 * save path, credentials and optional range, conditional and version settings. parseList reads the
 * "files" array and passes each object entry to parse. parse returns null when any of nine
 * required fields is blank after trimming, so that entry is silently dropped. Optional text fields
 * become null when blank.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONObject

data class NativeDownloadStartOptions(
    val taskId: String,
    val savePath: String,
    val bucket: String,
    val objectKey: String,
    val versionId: String?,
    val headers: Map<String, String>,
    val rangeStart: Long?,
    val rangeEnd: Long?,
    val ifMatch: String?,
    val ifNoneMatch: String?,
    val ifModifiedSince: String?,
    val ifUnmodifiedSince: String?,
    val endpoint: String,
    val region: String,
    val accessKey: String,
    val secretKey: String,
    val securityToken: String,
    val expireTime: String?,
) {
    companion object {
        fun parseList(raw: String?): List<NativeDownloadStartOptions> {
            // A null, empty or whitespace-only raw value falls back to "{}" and yields an empty
            // list; non-empty text that is not a JSON object still makes JSONObject throw.
            val json = JSONObject(raw?.trim()?.takeIf { it.isNotEmpty() } ?: "{}")
            val files = json.optJSONArray("files") ?: JSONArray()
            val result = mutableListOf<NativeDownloadStartOptions>()
            for (index in 0 until files.length()) {
                // Entries that are not JSON objects, such as strings or numbers, are skipped.
                val item = files.optJSONObject(index) ?: continue
                parse(item)?.let(result::add)
            }
            return result
        }

        private fun parse(json: JSONObject): NativeDownloadStartOptions? {
            // The constructor below reads these by position: indices 0 to 3 are taskId to
            // objectKey and 4 to 8 are endpoint to securityToken, so reordering this list means
            // updating those indices.
            val values = listOf(
                json.optString("taskId").trim(),
                json.optString("savePath").trim(),
                json.optString("bucket").trim(),
                json.optString("objectKey").trim(),
                json.optString("endpoint").trim(),
                json.optString("region").trim(),
                json.optString("accessKey").trim(),
                json.optString("secretKey").trim(),
                json.optString("securityToken").trim(),
            )
            // For example, a bucket of "  " trims to "" and drops the whole entry.
            if (values.any { it.isEmpty() }) return null
            return NativeDownloadStartOptions(
                taskId = values[0],
                savePath = values[1],
                bucket = values[2],
                objectKey = values[3],
                versionId = json.optString("versionId").trim().takeIf { it.isNotEmpty() },
                headers = parseHeaders(json.optJSONObject("headers")),
                rangeStart = json.optLongOrNull("rangeStart"),
                rangeEnd = json.optLongOrNull("rangeEnd"),
                ifMatch = json.optString("ifMatch").trim().takeIf { it.isNotEmpty() },
                ifNoneMatch = json.optString("ifNoneMatch").trim().takeIf { it.isNotEmpty() },
                ifModifiedSince = json.optString("ifModifiedSince").trim().takeIf { it.isNotEmpty() },
                ifUnmodifiedSince = json.optString("ifUnmodifiedSince").trim().takeIf { it.isNotEmpty() },
                endpoint = values[4],
                region = values[5],
                accessKey = values[6],
                secretKey = values[7],
                securityToken = values[8],
                expireTime = json.optString("expireTime").trim().takeIf { it.isNotEmpty() },
            )
        }
    }
}
