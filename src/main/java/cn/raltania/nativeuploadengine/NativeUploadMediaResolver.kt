/*
 * Turns a picked Uri into a NativeUploadTaskRecord and can add a JPEG preview to it. resolve
 * prefers the MIME type, name and size the caller passes, and looks up through the content
 * resolver only for blank or non-positive values. createPreview loads a bitmap for image or video
 * records and writes it into the cache directory, named by task id. Any failure there returns the
 * record unchanged.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Log
import android.util.Size
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileOutputStream
import java.util.Locale

class NativeUploadMediaResolver(
  private val context: Context,
) {
  fun resolve(uri: Uri): NativeUploadTaskRecord = resolve(uri, null, null, null)

  fun resolve(
    uri: Uri,
    displayName: String?,
    fileSize: Long?,
    sourceMimeType: String?,
  ): NativeUploadTaskRecord = resolve(uri, displayName, fileSize, sourceMimeType, "")

  fun resolve(
    uri: Uri,
    displayName: String?,
    fileSize: Long?,
    sourceMimeType: String?,
    taskId: String,
  ): NativeUploadTaskRecord {
    // A blank caller MIME falls back to resolveMimeType, which may return an empty string, and the
    // media type then becomes "file".
    val mimeType = sourceMimeType?.trim()?.takeIf { it.isNotEmpty() } ?: resolveMimeType(uri)
    val mediaType = resolveMediaType(mimeType)
    val name = displayName?.trim()?.takeIf { it.isNotEmpty() }
      ?: resolveDisplayName(uri, mimeType)
    // A caller size of 0 or, for example, -5 becomes 0 and is rejected, so resolveSize looks it up
    // instead.
    val size = fileSize?.coerceAtLeast(0L)?.takeIf { it > 0L } ?: resolveSize(uri)
    return NativeUploadTaskRecord.create(
      mediaType = mediaType,
      fileName = name,
      size = size,
      mimeType = mimeType,
      sourceUri = uri.toString(),
      taskId = taskId,
    )
  }

  fun createPreview(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
    if (record.mediaType != "image" && record.mediaType != "video") {
      return record
    }
    val source = record.sourceUri
    val uri = Uri.parse(source)
    val bitmap = loadPreviewBitmap(uri, record.mediaType) ?: return record
    val thumbDir = File(context.cacheDir, "native-upload-engine/thumbs")
    thumbDir.mkdirs()
    val thumbFile = File(thumbDir, "${record.taskId}.jpg")
    // Write errors are swallowed here, and whether the thumb file exists afterwards decides if
    // thumbPath is set.
    runCatching {
      FileOutputStream(thumbFile).use { output ->
        bitmap.compress(Bitmap.CompressFormat.JPEG, 72, output)
      }
    }
    // The bitmap is recycled once it is compressed, so it must not be used after this line.
    bitmap.recycle()
    return if (thumbFile.exists()) {
      record.copy(thumbPath = thumbFile.absolutePath)
    } else {
      record
    }
  }

  private fun loadPreviewBitmap(uri: Uri, mediaType: String): Bitmap? {
    return runCatching {
      // On API 29 and up, loadThumbnail serves both images and videos within PREVIEW_SIZE. Older
      // versions take a video frame or decode the full image.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        context.contentResolver.loadThumbnail(uri, PREVIEW_SIZE, null)
      } else if (mediaType == "video") {
        loadVideoFrame(uri)
      } else {
        @Suppress("DEPRECATION")
        MediaStore.Images.Media.getBitmap(context.contentResolver, uri)
      }
    }.onFailure { error ->
      Log.w(TAG, "createPreview failed mediaType=$mediaType, uri=$uri, message=${error.message}", error)
    }.getOrNull()
  }

  private fun loadVideoFrame(uri: Uri): Bitmap? {
    val retriever = MediaMetadataRetriever()
    return try {
      retriever.setDataSource(context, uri)
      retriever.frameAtTime
    } finally {
      // Release runs in finally, so the retriever is freed even when setDataSource throws, and a
      // failing release is ignored.
      runCatching { retriever.release() }
    }
  }

  private fun resolveMimeType(uri: Uri): String {
    val resolver = context.contentResolver
    val direct = resolver.getType(uri).orEmpty().trim()
    if (direct.isNotEmpty()) return direct
    // When the resolver gives no type, the extension comes from the path or the URL string. For
    // example, "/x/Photo.JPG" gives "jpg", which maps to "image/jpeg".
    val extension = File(uri.path.orEmpty()).extension.ifEmpty {
      MimeTypeMap.getFileExtensionFromUrl(uri.toString())
    }.lowercase(Locale.getDefault())
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension).orEmpty()
  }

  private fun resolveMediaType(mimeType: String): String {
    return when {
      mimeType.startsWith("image/") -> "image"
      mimeType.startsWith("video/") -> "video"
      else -> "file"
    }
  }

  private fun resolveDisplayName(uri: Uri, mimeType: String): String {
    // Only content URIs are queried, and a blank DISPLAY_NAME falls through to the path-based
    // name.
    if (uri.scheme == "content") {
      context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (index >= 0 && cursor.moveToFirst()) {
          cursor.getString(index)?.trim()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
      }
    }
    val fallbackName = uri.path?.let(::File)?.name?.trim().orEmpty()
    if (fallbackName.isNotEmpty()) {
      return fallbackName
    }
    // The last fallback produces a name like "upload_<millis>.png", or ".bin" when the MIME type
    // has no known extension.
    val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType).orEmpty().ifEmpty { "bin" }
    return "upload_${System.currentTimeMillis()}.$extension"
  }

  private fun resolveSize(uri: Uri): Long {
    var size = 0L
    if (uri.scheme == "content") {
      // The SIZE column is tried first, and a missing or zero size moves on to the asset
      // descriptor length, which is clamped to 0.
      queryOpenable(uri) { cursor ->
        val index = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (index >= 0 && cursor.moveToFirst()) {
          size = cursor.getLong(index).coerceAtLeast(0L)
        }
      }
      if (size > 0L) return size
      size = runCatching {
        context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { descriptor ->
          descriptor.length.coerceAtLeast(0L)
        } ?: 0L
      }.onFailure { error ->
        Log.w(TAG, "resolveSize asset descriptor failed uri=$uri, message=${error.message}", error)
      }.getOrDefault(0L)
      if (size > 0L) return size
    }
    // Other schemes give 0, while scheme-less URIs are read as local paths; File.length is 0 for a
    // missing file.
    if (uri.scheme != "file" && !uri.scheme.isNullOrBlank()) {
      return 0L
    }
    return File(uri.path.orEmpty()).length().coerceAtLeast(0L)
  }

  private fun queryOpenable(uri: Uri, block: (Cursor) -> Unit) {
    if (uri.scheme != "content") return
    context.contentResolver.query(uri, null, null, null, null)?.use(block)
  }

  companion object {
    private const val TAG = "NativeUploadEngine"
    private val PREVIEW_SIZE = Size(512, 512)
  }
}
