/*
 * Holds one upload task as an immutable record and converts it to and from JSON. A new task comes
 * from create in the processing state. toJson gives the caller-facing fields, while toStorageJson
 * adds the local paths that fromStorageJson needs to rebuild the full record.
 */
package cn.raltania.nativeuploadengine

import java.util.UUID
import org.json.JSONObject

/**
 * Each timestamp default reads the clock separately, so createdAt and updatedAt can differ
 * slightly when neither is given.
 */
data class NativeUploadTaskRecord(
  val taskId: String,
  val state: NativeUploadState,
  val mediaType: String,
  val fileName: String,
  val size: Long = 0,
  val mimeType: String = "",
  val thumbPath: String = "",
  val previewUri: String = "",
  val sourceUri: String = "",
  val pickedSourcePath: String = "",
  val stagingPath: String = "",
  val checkpointPath: String = "",
  val progress: Int = 0,
  val sentBytes: Long = 0,
  val totalBytes: Long = 0,
  val bucket: String = "",
  val objectKey: String = "",
  val url: String = "",
  val etag: String = "",
  val isKms: Boolean = false,
  val errorCode: String = "",
  val errorMessage: String = "",
  val retryable: Boolean = false,
  val createdAt: Long = System.currentTimeMillis(),
  val updatedAt: Long = System.currentTimeMillis(),
) {
  /**
   * Leaves out sourceUri, pickedSourcePath, stagingPath and checkpointPath, so a record rebuilt
   * from this output would lose them.
   */
  fun toJson(): JSONObject = JSONObject().apply {
    put("taskId", taskId)
    put("state", state.value)
    put("mediaType", mediaType)
    put("fileName", fileName)
    put("size", size)
    put("mimeType", mimeType)
    put("thumbPath", thumbPath)
    put("previewUri", previewUri)
    put("progress", progress)
    put("sentBytes", sentBytes)
    put("totalBytes", totalBytes)
    put("bucket", bucket)
    put("objectKey", objectKey)
    put("url", url)
    put("etag", etag)
    put("isKms", isKms)
    put("errorCode", errorCode)
    put("errorMessage", errorMessage)
    put("retryable", retryable)
    put("createdAt", createdAt)
    put("updatedAt", updatedAt)
  }

  /**
   * Builds on toJson, so any key added there is stored as well; only these four path keys are
   * extra.
   */
  fun toStorageJson(): JSONObject = toJson().apply {
    put("sourceUri", sourceUri)
    put("pickedSourcePath", pickedSourcePath)
    put("stagingPath", stagingPath)
    put("checkpointPath", checkpointPath)
  }

  /**
   * True only for success, error and cancelled; every other state counts as not finished.
   */
  val isTerminal: Boolean
    get() = state == NativeUploadState.SUCCESS ||
      state == NativeUploadState.ERROR ||
      state == NativeUploadState.CANCELLED

  companion object {
    /**
     * A blank or whitespace-only taskId becomes native_ plus the 32 hex digits of a random UUID
     * with its dashes removed; otherwise the trimmed id is kept. previewUri starts as the source
     * URI and totalBytes as size.
     */
    fun create(
      mediaType: String,
      fileName: String,
      size: Long,
      mimeType: String,
      sourceUri: String,
      taskId: String = "",
    ): NativeUploadTaskRecord = NativeUploadTaskRecord(
      taskId = taskId.trim().ifEmpty { "native_${UUID.randomUUID().toString().replace("-", "")}" },
      state = NativeUploadState.PROCESSING,
      mediaType = mediaType,
      fileName = fileName,
      size = size,
      mimeType = mimeType,
      previewUri = sourceUri,
      sourceUri = sourceUri,
      totalBytes = size,
    )

    /**
     * Opt getters never throw on a missing key: strings become empty, numbers 0 and booleans
     * false, but both timestamps fall back to the current time.
     */
    fun fromStorageJson(json: JSONObject): NativeUploadTaskRecord = NativeUploadTaskRecord(
      taskId = json.optString("taskId"),
      state = NativeUploadState.fromValue(json.optString("state")),
      mediaType = json.optString("mediaType"),
      fileName = json.optString("fileName"),
      size = json.optLong("size"),
      mimeType = json.optString("mimeType"),
      thumbPath = json.optString("thumbPath"),
      previewUri = json.optString("previewUri"),
      sourceUri = json.optString("sourceUri"),
      pickedSourcePath = json.optString("pickedSourcePath"),
      stagingPath = json.optString("stagingPath"),
      checkpointPath = json.optString("checkpointPath"),
      progress = json.optInt("progress"),
      sentBytes = json.optLong("sentBytes"),
      totalBytes = json.optLong("totalBytes"),
      bucket = json.optString("bucket"),
      objectKey = json.optString("objectKey"),
      url = json.optString("url"),
      etag = json.optString("etag"),
      isKms = json.optBoolean("isKms"),
      errorCode = json.optString("errorCode"),
      errorMessage = json.optString("errorMessage"),
      retryable = json.optBoolean("retryable"),
      createdAt = json.optLong("createdAt", System.currentTimeMillis()),
      updatedAt = json.optLong("updatedAt", System.currentTimeMillis()),
    )
  }
}
