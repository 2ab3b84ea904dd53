package cn.raltania.nativeuploadengine

import org.json.JSONObject

/**
 * Flattens a JSON object into string headers, where a null object gives an empty map and values go
 * through toString.
 */
fun parseHeaders(json: JSONObject?): Map<String, String> {
  if (json == null) return emptyMap()
  val headers = mutableMapOf<String, String>()
  val keys = json.keys()
  while (keys.hasNext()) {
    val key = keys.next()
    val value = json.opt(key)
    // Keys whose value is JSON null are left out rather than sent as "null".
    if (value != null && value != JSONObject.NULL) {
      headers[key] = value.toString()
    }
  }
  return headers
}
