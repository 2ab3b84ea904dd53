/*
 * Turns a batch of media references into stored upload tasks on the parse executor, then reports
 * the created task maps and the number of items skipped for size through onResult. Both entry
 * points resolve each item with one NativeUploadMediaResolver per batch, apply a size limit, and
 * pass survivors to createRecord. createRecord upserts the record, emits a created event and
 * queues preview generation on the preview executor, which later upserts again and emits a state
 * event. The repository is flushed once per batch, after every item and before onResult. Items
 * that fail to resolve are logged and dropped instead of failing the whole batch.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.net.Uri
import android.util.Log
import cn.raltania.albumselector.MediaUri
import java.io.File
import java.io.IOException

/**
 * Holds no per-call state: the repository, dispatcher and executors are shared by every batch
 * started through this instance.
 */
class NativeUploadCreateTasksUseCase(
    private val repository: NativeUploadTaskRepository,
    private val dispatcher: NativeUploadEventDispatcher,
    private val executors: NativeUploadExecutors,
) {
    /**
     * Except for the empty case, onResult runs on the parse executor's thread, not the caller's;
     * its Int is only the count of size-skipped items, so failed items are not counted anywhere.
     */
    fun createFromUriOptions(
        context: Context,
        uriOptions: List<NativeUploadUriTaskOptions>,
        onResult: (List<Map<String, Any?>>, Int) -> Unit,
    ) {
        Log.d(
            TAG,
            "createFromUriOptions requested count=${uriOptions.size}, thread=${Thread.currentThread().name}",
        )
        // An empty batch answers at once on the calling thread, without scheduling work or
        // flushing the repository.
        if (uriOptions.isEmpty()) {
            onResult(emptyList(), 0)
            return
        }
        executors.parse.execute {
            val startedAt = System.currentTimeMillis()
            Log.d(
                TAG,
                "createFromUriOptions parse start count=${uriOptions.size}, thread=${Thread.currentThread().name}",
            )
            // The same resolver is later handed to createRecord, so preview generation for these
            // tasks uses it too.
            val resolver = NativeUploadMediaResolver(context)
            // These counters are only changed inside the sequential mapNotNull below, all on the
            // single parse task.
            var resolveDurationMs = 0L
            var createDurationMs = 0L
            var skippedBySize = 0
            // Both a size skip and a thrown error map to null and are dropped. Example: three
            // options, one of 600 MB with no maxSize and one whose resolve throws, give one
            // created map and skippedBySize 1.
            val createdResults = uriOptions.mapNotNull { options ->
                runCatching {
                    val resolveStartedAt = System.currentTimeMillis()
                    val record = resolver.resolve(
                        options.uri,
                        options.fileName,
                        options.size,
                        options.mimeType,
                        options.clientTaskId,
                    )
                    resolveDurationMs += System.currentTimeMillis() - resolveStartedAt
                    // Without an explicit limit, files above 500 MB are skipped; a non-positive limit disables the check.
                    val maxSize = options.maxSize ?: 524_288_000L
                    // The limit is checked against the size the resolver reports, not the caller's
                    // options.size; 524_288_000 is 500 × 1024 × 1024.
                    if (maxSize > 0L && record.size > maxSize) {
                        skippedBySize += 1
                        // Returning null here is a successful runCatching result, so onFailure
                        // does not log it.
                        return@runCatching null
                    }
                    val createStartedAt = System.currentTimeMillis()
                    val created = createRecord(record, resolver)
                    createDurationMs += System.currentTimeMillis() - createStartedAt
                    created
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "createFromUriOptions item failed clientTaskId=${options.clientTaskId}, uriScheme=${options.uri.toString().substringBefore(':', "path")}, error=${error.message}",
                        error,
                    )
                }.getOrNull()
            }
            val flushStartedAt = System.currentTimeMillis()
            // Flushing once after the loop covers every upsert made by createRecord; upserts from
            // preview tasks may still arrive after this point.
            repository.flush()
            val flushDurationMs = System.currentTimeMillis() - flushStartedAt
            Log.d(
                TAG,
                "createFromUriOptions parse finish count=${createdResults.size}, " +
                    "durationMs=${System.currentTimeMillis() - startedAt}, " +
                    "resolveDurationMs=$resolveDurationMs, createDurationMs=$createDurationMs, " +
                    "flushDurationMs=$flushDurationMs, skippedBySize=$skippedBySize, thread=${Thread.currentThread().name}",
            )
            onResult(createdResults, skippedBySize)
        }
    }

    /**
     * Unlike the URI path, a single options.maxSize applies to every item and a non-positive limit
     * does not disable the check: with maxSize 0, any item with a known positive size is skipped.
     */
    fun createFromPickedMedia(
        context: Context,
        options: NativeUploadPickOptions,
        mediaUris: List<MediaUri>,
        onResult: (List<Map<String, Any?>>, Int) -> Unit,
    ) {
        Log.d(
            TAG,
            "createFromPickedMedia requested count=${mediaUris.size}, scene=${options.scene}, sourceType=${options.sourceType}, thread=${Thread.currentThread().name}",
        )
        if (mediaUris.isEmpty()) {
            onResult(emptyList(), 0)
            return
        }
        executors.parse.execute {
            val startedAt = System.currentTimeMillis()
            Log.d(
                TAG,
                "createFromPickedMedia parse start count=${mediaUris.size}, thread=${Thread.currentThread().name}",
            )
            val resolver = NativeUploadMediaResolver(context)
            var resolveDurationMs = 0L
            var createDurationMs = 0L
            var skippedBySize = 0
            // Count limits are applied before any size check, so an oversized item still uses a
            // slot. Example: maxCount 3 with the first item oversized creates at most 2 tasks.
            val limitedMediaUris = limitPickedMediaByType(mediaUris, options)
            val records = limitedMediaUris.mapNotNull { item ->
                val declaredSize = item.size ?: 0L
                // A missing or zero declared size skips this early check; the item is then judged
                // by its resolved size below.
                if (declaredSize > 0L && declaredSize > options.maxSize) {
                    skippedBySize += 1
                    return@mapNotNull null
                }
                // Only resolving is guarded here; a failure is logged, yields null and is dropped
                // at the elvis below without counting as a size skip.
                val record = runCatching {
                    val resolveStartedAt = System.currentTimeMillis()
                    val pickedRecord = resolver.resolve(
                        item.uri,
                        item.name,
                        item.size,
                        item.mimeType,
                    )
                    resolveDurationMs += System.currentTimeMillis() - resolveStartedAt
                    pickedRecord
                }.onFailure { error ->
                    Log.w(
                        TAG,
                        "createFromPickedMedia resolve failed uriScheme=${item.uri.toString().substringBefore(':', "path")}, error=${error.message}",
                        error,
                    )
                }.getOrNull()
                // This second check catches items whose size was only learned from the resolver.
                if (record != null && record.size > 0L && record.size > options.maxSize) {
                    skippedBySize += 1
                    return@mapNotNull null
                }
                val pickedRecord = record ?: return@mapNotNull null
                val createStartedAt = System.currentTimeMillis()
                // The picked preview path is applied before storing, so the created event and
                // returned map already carry it.
                val created = createRecord(withPickedPreviewPath(pickedRecord, context, item), resolver)
                createDurationMs += System.currentTimeMillis() - createStartedAt
                created
            }
            val flushStartedAt = System.currentTimeMillis()
            repository.flush()
            val flushDurationMs = System.currentTimeMillis() - flushStartedAt
            Log.d(
                TAG,
                "createFromPickedMedia parse finish count=${records.size}, " +
                    "durationMs=${System.currentTimeMillis() - startedAt}, " +
                    "resolveDurationMs=$resolveDurationMs, createDurationMs=$createDurationMs, " +
                    "flushDurationMs=$flushDurationMs, " +
                    "skippedBySize=$skippedBySize, thread=${Thread.currentThread().name}",
            )
            onResult(records, skippedBySize)
        }
    }

    private fun createRecord(
        defaultRecord: NativeUploadTaskRecord,
        resolver: NativeUploadMediaResolver,
    ): Map<String, Any?> {
        // The record returned by upsert, not the input, is the one logged, emitted, previewed and
        // returned.
        val record = repository.upsert(defaultRecord, false)
        Log.d(
            TAG,
            "create task taskId=${record.taskId}, mediaType=${record.mediaType}, size=${record.size}",
        )
        dispatcher.emit("native-upload-task-created", record.toJson().toMap())
        // Preview generation runs in the background and merges into the latest stored state.
        executors.preview.execute {
            val preview = resolver.createPreview(record)
            // Re-reading the stored record keeps changes made between creation and preview
            // completion; if the task is gone, the creation snapshot is stored again.
            val latest = repository.get(record.taskId) ?: record
            // thumbPath and previewUri are always replaced by the preview's values, while blank
            // staging and checkpoint paths keep the stored ones.
            val updated = repository.upsert(
                latest.copy(
                    thumbPath = preview.thumbPath,
                    previewUri = preview.previewUri,
                    stagingPath = preview.stagingPath.ifBlank { latest.stagingPath },
                    checkpointPath = preview.checkpointPath.ifBlank { latest.checkpointPath },
                ),
            )
            dispatcher.emit("native-upload-state", updated.toJson().toMap())
        }
        // The returned map reflects the record at creation time, before any preview fields are
        // merged.
        return record.toJson().toNativeMap()
    }

    /**
     * When no local preview source is found, the resolved record is returned unchanged.
     */
    private fun withPickedPreviewPath(
        record: NativeUploadTaskRecord,
        context: Context,
        item: MediaUri,
    ): NativeUploadTaskRecord {
        val sourcePath = resolvePickedPreviewPath(record, context, item) ?: return record
        val normalizedPath = sourcePath.removePrefix("file://")
        // The local file serves as the preview and is kept as the picked source.
        return record.copy(
            previewUri = normalizedPath,
            pickedSourcePath = normalizedPath,
        )
    }

    private fun resolvePickedPreviewPath(
        record: NativeUploadTaskRecord,
        context: Context,
        item: MediaUri,
    ): String? {
        val path = item.path?.trim().orEmpty()
        if (path.isNotEmpty() && !path.startsWith("content://")) {
            val normalizedPath = path.removePrefix("file://")
            if (File(normalizedPath).exists()) {
                return normalizedPath
            }
        }
        // Only images from content URIs are copied; a failed copy is logged and leaves the record
        // without a picked preview.
        if (record.mediaType == "image" && item.uri.scheme == "content") {
            return runCatching {
                copyPickedImageToAppStorage(record, context, item.uri)
            }.onFailure { error ->
                Log.w(
                    TAG,
                    "copy picked preview failed taskId=${record.taskId}, uri=${item.uri}, error=${error.message}",
                    error,
                )
            }.getOrNull()
        }
        return null
    }

    /**
     * Throws when external app storage is unavailable or the stream cannot be opened;
     * resolvePickedPreviewPath catches both.
     */
    @Throws(IOException::class)
    private fun copyPickedImageToAppStorage(
        record: NativeUploadTaskRecord,
        context: Context,
        sourceUri: Uri,
    ): String {
        val baseDir = context.getExternalFilesDir(null)
            ?: error("外部私有目录不可用")
        val pickedDir = File(baseDir, "native-upload-engine/picked").apply { mkdirs() }
        val extension = resolvePickedImageExtension(record)
        // Example: taskId "abc" and fileName "IMG.HEIC" give picked_abc.heic; a blank taskId falls
        // back to the current millis, and an existing file of the same name is overwritten.
        val target = File(
            pickedDir,
            "picked_${record.taskId.ifBlank { System.currentTimeMillis().toString() }}${
                if (extension.isBlank()) "" else ".${extension}"
            }",
        )
        context.contentResolver.openInputStream(sourceUri).use { stream ->
            val input = requireNotNull(stream) { "无法读取图片源文件" }
            target.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        return target.absolutePath
    }

    /**
     * Example: "photo.JPG" gives "jpg"; "photo" with mime "image/png" gives "png"; a name without
     * a dot and an unknown mime give "jpg", so the result is never blank.
     */
    private fun resolvePickedImageExtension(record: NativeUploadTaskRecord): String {
        val fileNameExtension = record.fileName
            .substringAfterLast('.', "")
            .trim()
            .lowercase()
        if (fileNameExtension.isNotEmpty()) return fileNameExtension
        return when {
            record.mimeType.contains("png", true) -> "png"
            record.mimeType.contains("webp", true) -> "webp"
            record.mimeType.contains("gif", true) -> "gif"
            record.mimeType.contains("bmp", true) -> "bmp"
            else -> "jpg"
        }
    }

    private fun limitPickedMediaByType(
        mediaUris: List<MediaUri>,
        options: NativeUploadPickOptions,
    ): List<MediaUri> {
        // Example: maxCount 5 and maxVideoCount 0 (raised to 1) turn [video, image, video, image,
        // video] into [video, image, image]; a null maxVideoCount keeps all five.
        val byCount = mediaUris.take(options.maxCount)
        val maxVideoCount = options.maxVideoCount?.coerceAtLeast(1) ?: return byCount
        var videoCount = 0
        return byCount.filter { item ->
            if (!isVideoMedia(item)) return@filter true
            if (videoCount >= maxVideoCount) return@filter false
            videoCount += 1
            true
        }
    }

    /**
     * A mime type starting with video/ decides at once. Otherwise the extension is taken from the
     * path, for example "/x/clip.MOV" gives "mov" and counts as video.
     */
    private fun isVideoMedia(item: MediaUri): Boolean {
        val mimeType = item.mimeType?.trim()?.lowercase().orEmpty()
        if (mimeType.startsWith("video/")) return true
        // Fall back to the file extension of the path, or of the name when no path is known.
        val nameSource = item.path?.trim().orEmpty().ifEmpty { item.name?.trim().orEmpty() }
        val extension = nameSource
            .substringAfterLast('.', "")
            .trim()
            .lowercase()
        return extension in setOf("mp4", "mov", "m4v", "3gp", "3gpp", "webm", "mkv", "avi")
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
    }
}
