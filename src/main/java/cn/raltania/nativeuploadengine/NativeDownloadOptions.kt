/*
 * Reads a long, giving null when the key is absent or JSON null.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONObject

internal fun JSONObject.optLongOrNull(key: String): Long? {
    return if (has(key) && !isNull(key)) optLong(key) else null
}
