/*
 * Builds the success and error result maps returned to callers, and turns org.json trees into
 * plain nested maps and lists.
 */
package cn.raltania.nativeuploadengine

import org.json.JSONArray
import org.json.JSONObject

/**
 * The map always starts with success set to true; a null value leaves its key out rather than
 * storing null.
 */
internal fun successPayload(vararg pairs: Pair<String, Any?>): Map<String, Any?> =
  linkedMapOf<String, Any?>("success" to true).apply {
    pairs.forEach { (key, value) ->
      if (value != null) put(key, value)
    }
  }

/**
 * The message is stored under both errorMessage and message.
 */
internal fun errorPayload(message: String, code: String = "NATIVE_UPLOAD_ENGINE_ERROR"): Map<String, Any?> =
  linkedMapOf(
    "success" to false,
    "errorCode" to code,
    "errorMessage" to message,
    "message" to message
  )

internal fun emptyTasksPayload(): Map<String, Any?> =
  successPayload("tasks" to emptyList<Any>())

internal fun JSONObject.toNativeMap(): Map<String, Any?> =
  keys().asSequence().associateWith { key ->
    when (val value = opt(key)) {
      null, JSONObject.NULL -> null
      is JSONObject -> value.toNativeMap()
      is JSONArray -> value.toNativeList()
      else -> value
    }
  }.filterValues { value -> value != null }

/**
 * Null and JSONObject.NULL elements are dropped, so later indices shift: [1, null, 2] becomes [1,
 * 2].
 */
internal fun JSONArray.toNativeList(): List<Any?> =
  (0 until length()).mapNotNull { index ->
    when (val value = opt(index)) {
      null, JSONObject.NULL -> null
      is JSONObject -> value.toNativeMap()
      is JSONArray -> value.toNativeList()
      else -> value
    }
  }
