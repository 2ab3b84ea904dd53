/*
 * Picks a concurrency bucket key and a running-task cap for an upload from its media type, size
 * and KMS flag.
 */
package cn.raltania.nativeuploadengine

import java.util.Locale

class NativeUploadConcurrencyPolicy {
  fun resolve(
      record: NativeUploadTaskRecord,
      taskOptions: NativeUploadStartTaskOptions
  ): NativeUploadConcurrencyDecision {
    // Blank media type falls back to "file", and lowercasing lets "IMAGE" match "image".
    val mediaType = record.mediaType.trim().lowercase(Locale.ROOT).ifEmpty { "file" }
    if (taskOptions.isKms) {
      // Exactly 32 MiB (33554432 bytes) already counts as large and gets a cap of 1.
      val sizeBucket = if (record.size >= LARGE_FILE_SIZE_BYTES) "large" else "small"
      return NativeUploadConcurrencyDecision(
          policyKey = "kms:$mediaType:$sizeBucket",
          maxRunning = if (sizeBucket == "large") 1 else 2
      )
    }
    return when (mediaType) {
      "image" -> NativeUploadConcurrencyDecision(policyKey = "normal:image", maxRunning = 2)
      "video" -> NativeUploadConcurrencyDecision(policyKey = "normal:video", maxRunning = 1)
      else -> NativeUploadConcurrencyDecision(policyKey = "normal:file", maxRunning = 1)
    }
  }

  companion object {
    private const val LARGE_FILE_SIZE_BYTES = 32L * 1024L * 1024L
  }
}
