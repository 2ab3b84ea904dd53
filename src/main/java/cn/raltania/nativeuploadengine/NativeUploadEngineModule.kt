package cn.raltania.nativeuploadengine

import org.json.JSONObject

/**
 * Keys that are absent or hold JSONObject.NULL are left out. Entries keep the order returned by
 * keys().
 */
fun JSONObject.toMap(): Map<String, Any> {
    val map = linkedMapOf<String, Any>()
    val iterator = keys()
    while (iterator.hasNext()) {
        val key = iterator.next()
        val value = opt(key)
        if (value != null && value != JSONObject.NULL) {
            map[key] = value
        }
    }
    return map
}
