/*
 * Copies upload sources into app-private staging files when needed, then opens upload streams from
 * the staged copy or the original content URI, and deletes per-task files and owned picked source
 * files. stage reads through the ContentResolver and returns a copied record with stagingPath and
 * sizes filled in. openUploadStream and hasValidStagedFile both go through resolveStagedFile, so a
 * blank, URI-like or missing stagingPath falls back to the source URI. cleanupSourceFiles deletes
 * only files whose names start with picked_ and that sit under the external files directory, and
 * it reports each outcome as a map.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.net.Uri
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream

class NativeUploadStagingManager(private val context: Context) {
    /**
     * Stages videos, unknown or zero sizes, and anything of 32 MiB (33,554,432 bytes) or more.
     */
    fun shouldStage(record: NativeUploadTaskRecord): Boolean =
        record.mediaType == "video" || record.size <= 0L || record.size >= 32L * 1024L * 1024L

    fun hasValidStagedFile(record: NativeUploadTaskRecord): Boolean {
        return resolveStagedFile(record) != null
    }

    fun stage(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
        val existing = resolveStagedFile(record)
        // An already staged file is reused and the record is returned unchanged, so no second copy
        // is made.
        if (existing != null) return record
        val root = File(context.filesDir, "native-upload-engine/staging")
        root.mkdirs()
        // The taskId prefix keeps names apart across tasks, e.g. task 7 with "my video.mp4"
        // becomes "7_my_video.mp4".
        val target = File(root, "${record.taskId}_${sanitize(record.fileName)}")
        val input = context.contentResolver.openInputStream(Uri.parse(record.sourceUri)) ?: throw IllegalArgumentException("无法读取源文件")
        input.use { source ->
            FileOutputStream(target).use { output ->
                val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                while (true) {
                    val read = source.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                }
            }
        }
        // Both size and totalBytes are taken from the copied file's length, replacing whatever
        // size the record held before.
        return record.copy(size = target.length(), stagingPath = target.absolutePath, totalBytes = target.length())
    }

    fun openUploadStream(record: NativeUploadTaskRecord): InputStream {
        val staged = resolveStagedFile(record)
        if (staged != null) {
            return FileInputStream(staged)
        }
        // With no staged file, the upload streams straight from the source URI.
        return context.contentResolver.openInputStream(Uri.parse(record.sourceUri)) ?: throw IllegalStateException("无法读取源文件")
    }

    fun deleteTaskFiles(record: NativeUploadTaskRecord): Int {
        var deleted = 0
        // Blank paths are skipped, and an exception counts as not deleted, so the count covers
        // only files that existed and were removed.
        listOf(record.stagingPath, record.checkpointPath, record.thumbPath).forEach { path ->
            if (path.isBlank()) return@forEach
            val ok = runCatching {
                val file = File(path)
                file.exists() && file.delete()
            }.getOrDefault(false)
            if (ok) deleted += 1
        }
        return deleted
    }

    fun cleanupSourceFiles(records: List<NativeUploadTaskRecord>): List<Map<String, Any?>> {
        return records.map { record ->
            val sourceFile = resolveOwnedPickedSourceFile(record)
            // Every path yields a result map: source_not_owned, source_missing, or delete_failed
            // when delete returns false or throws.
            val removed = when {
                sourceFile == null -> {
                    Log.d(TAG, "cleanupSourceFiles skip taskId=${record.taskId}, reason=source_not_owned, pickedSourcePath=${record.pickedSourcePath}, previewUri=${record.previewUri}, sourceUri=${record.sourceUri}")
                    return@map mapOf("taskId" to record.taskId, "removed" to false, "skipped" to true, "reason" to "source_not_owned")
                }
                !sourceFile.exists() -> {
                    Log.d(TAG, "cleanupSourceFiles skip taskId=${record.taskId}, reason=source_missing, path=${sourceFile.absolutePath}")
                    return@map mapOf("taskId" to record.taskId, "removed" to false, "skipped" to true, "reason" to "source_missing")
                }
                else -> runCatching { sourceFile.delete() }.getOrDefault(false)
            }
            if (removed) {
                Log.d(TAG, "cleanupSourceFiles success taskId=${record.taskId}, path=${sourceFile.absolutePath}")
                mapOf("taskId" to record.taskId, "removed" to true)
            } else {
                Log.d(TAG, "cleanupSourceFiles skip taskId=${record.taskId}, reason=delete_failed, path=${sourceFile.absolutePath}")
                mapOf("taskId" to record.taskId, "removed" to false, "skipped" to true, "reason" to "delete_failed")
            }
        }
    }

    /**
     * This only builds the path under cacheDir. The checkpoint file itself is not created here.
     */
    fun checkpointFile(record: NativeUploadTaskRecord): String {
        val root = File(context.cacheDir, "native-upload-engine/checkpoints")
        root.mkdirs()
        return File(root, "${record.taskId}.checkpoint").absolutePath
    }

    /**
     * Values containing "://" are treated as URIs, not staged files, and so resolve to null.
     */
    private fun resolveStagedFile(record: NativeUploadTaskRecord): File? {
        return record.stagingPath
            .trim()
            .takeIf { path -> path.isNotEmpty() && !path.contains("://") }
            ?.let(::File)
            ?.takeIf { file -> file.exists() && file.isFile }
    }

    private fun resolveOwnedPickedSourceFile(record: NativeUploadTaskRecord): File? {
        return sequenceOf(record.pickedSourcePath, record.previewUri, record.sourceUri)
            .mapNotNull(::resolveLocalFile)
            .firstOrNull { file -> isOwnedPickedFile(file, false) }
    }

    private fun resolveLocalFile(pathOrUri: String): File? {
        val normalized = pathOrUri.trim()
        if (normalized.isEmpty()) return null
        if (!normalized.contains("://")) {
            // A plain path is kept if it is a file or does not end in a separator, so a
            // nonexistent "/a/b.jpg" still resolves.
            return File(normalized).takeIf { file -> file.isFile || !normalized.endsWith(File.separator) }
        }
        val uri = runCatching { Uri.parse(normalized) }.getOrNull() ?: return null
        // Only file: URIs map to local files. Other schemes, such as content:, return null.
        if (uri.scheme != "file") return null
        val path = uri.path?.trim().orEmpty()
        if (path.isEmpty()) return null
        return File(path).takeIf { file -> file.isFile }
    }

    private fun isOwnedPickedFile(file: File, requireExists: Boolean = true): Boolean {
        if (requireExists && (!file.exists() || !file.isFile)) {
            return false
        }
        // The name is lowercased before the prefix check, so "Picked_1.jpg" also matches.
        val fileName = file.name.lowercase()
        if (!fileName.startsWith("picked_") && !fileName.startsWith("picked_file_")) {
            return false
        }
        val ownedRoot = context.getExternalFilesDir(null)?.absolutePath?.trim().orEmpty()
        if (ownedRoot.isEmpty()) {
            return false
        }
        val filePath = file.absolutePath
        // Comparing against the root plus a separator stops a sibling such as "files2" from
        // matching the root "files".
        return filePath == ownedRoot || filePath.startsWith(ownedRoot + File.separator)
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_". An empty
     * name becomes "file".
     */
    private fun sanitize(name: String): String =
        name.replace(Regex("[^a-zA-Z0-9._-]"), "_").ifBlank { "file" }

    companion object {
        /**
         * The copy buffer in stage is 256 KiB.
         */
        private const val DEFAULT_BUFFER_SIZE = 262144
        private const val TAG = "NativeUploadEngine"
    }
}
