/*
 * Shrinks image upload records into a JPEG copy under the app's files directory. compress first
 * reads only the source's dimensions, picks a power-of-two sample size from them, decodes the
 * sampled bitmap and writes it at a fixed quality. It then returns a copy of the record that
 * points at the new file. A non-image record, an unreadable source, a failed write or an output no
 * smaller than the source all yield the original record.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File

class NativeUploadImagePreprocessor(
  private val context: Context
) {
  fun compress(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
    if (record.mediaType != "image") return record
    val sourceSize = record.size
    // Bounds are read in a separate pass, so the sample size is known before any pixels are
    // allocated; the source stream is opened twice for this.
    val bounds = decodeBounds(record) ?: return record
    val bitmap = decodeBitmap(record, resolveSampleSize(bounds.outWidth, bounds.outHeight)) ?: return record
    val outputDir = File(context.filesDir, "native-upload-engine/compressed").apply { mkdirs() }
    // The file is named by task id, so compressing the same task again overwrites the earlier
    // copy.
    val outputFile = File(outputDir, "${record.taskId}.jpg")
    val written = runCatching {
      outputFile.outputStream().use { stream ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_QUALITY, stream)
      }
    }.getOrDefault(false)
    bitmap.recycle()

    // A write that fails, even partway (compress answers false or the stream throws), may leave a
    // truncated file, so the record stays unchanged.
    if (!written || !outputFile.exists() || outputFile.length() <= 0L) return record
    // Keep the compressed copy only when it is actually smaller than the source.
    if (sourceSize > 0L && outputFile.length() >= sourceSize) {
      runCatching { outputFile.delete() }
      return record
    }

    return record.copy(
      fileName = record.fileName.substringBeforeLast('.', record.fileName) + ".jpg",
      size = outputFile.length(),
      mimeType = "image/jpeg",
      stagingPath = outputFile.absolutePath,
      totalBytes = outputFile.length()
    )
  }

  private fun decodeBounds(record: NativeUploadTaskRecord): BitmapFactory.Options? {
    val options = BitmapFactory.Options().apply {
      inJustDecodeBounds = true
    }
    context.contentResolver.openInputStream(Uri.parse(record.sourceUri)).use { input ->
      if (input == null) return null
      BitmapFactory.decodeStream(input, null, options)
    }
    if (options.outWidth <= 0 || options.outHeight <= 0) return null
    return options
  }

  private fun decodeBitmap(record: NativeUploadTaskRecord, sampleSize: Int) =
    context.contentResolver.openInputStream(Uri.parse(record.sourceUri))?.use { input ->
      BitmapFactory.decodeStream(
        input,
        null,
        BitmapFactory.Options().apply {
          inSampleSize = sampleSize
          inPreferredConfig = Bitmap.Config.RGB_565
        }
      )
    }

  private fun resolveSampleSize(width: Int, height: Int): Int {
    val longEdge = maxOf(width, height)
    if (longEdge <= TARGET_LONG_EDGE) return 1
    var sampleSize = 1
    // Doubles until the sampled edge fits: a 4000-pixel edge gives 2 (2000, still over), then 4
    // (1000), so the output can land well below the target.
    while (longEdge / sampleSize > TARGET_LONG_EDGE) {
      sampleSize *= 2
    }
    return sampleSize.coerceAtLeast(1)
  }

  companion object {
    private const val TARGET_LONG_EDGE = 1920
    private const val IMAGE_QUALITY = 82
  }
}
