/*
 * Deletes leftover upload files that no unfinished task still references. cleanup first builds a
 * set of protected absolute paths from every non-terminal task in the repository. It then lists
 * candidate files directly inside the managed directories and deletes each candidate whose path is
 * not in that set, logging each result and a final summary of counts. Protection and candidacy
 * follow the same directory rules: in the app's external pictures, movies, documents and music
 * dirs only names starting with picked_ count, while every file in the internal staging,
 * compressed, checkpoints and thumbs dirs counts.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.util.Log
import java.io.File

class NativeUploadOrphanCleanupManager(
    private val context: Context,
    private val repository: NativeUploadTaskRepository
) {
    fun cleanup() {
        val protectedPaths = collectProtectedPaths()
        val candidateFiles = collectCandidateFiles()
        Log.d(TAG, "cleanup orphan file start candidateCount=${candidateFiles.size}, protectedPathCount=${protectedPaths.size}")
        var deletedCount = 0
        var protectedCount = 0
        var failedCount = 0
        for (file in candidateFiles) {
            val path = file.absolutePath
            // This is an exact string compare of absolute paths, so a task path protects a file
            // only when it resolves to the same string.
            if (protectedPaths.contains(path)) {
                protectedCount++
                continue
            }
            // A failed delete is counted and logged but not retried, so the file stays until a
            // later run.
            val success = file.delete()
            if (success) {
                deletedCount++
                Log.d(TAG, "cleanup orphan file success path=$path")
            } else {
                failedCount++
                Log.d(TAG, "cleanup orphan file failed path=$path")
            }
        }
        Log.d(
            TAG,
            "cleanup orphan file summary candidateCount=${candidateFiles.size}, deletedCount=$deletedCount, protectedCount=$protectedCount, failedCount=$failedCount"
        )
    }

    private fun collectProtectedPaths(): Set<String> {
        val protectedPaths = mutableSetOf<String>()
        repository.all()
            .filter { !it.isTerminal }
            .forEach { task ->
                addManagedPath(protectedPaths, task.pickedSourcePath)
                addManagedPath(protectedPaths, task.stagingPath)
                addManagedPath(protectedPaths, task.checkpointPath)
                addManagedPath(protectedPaths, task.thumbPath)
                addManagedPath(protectedPaths, task.previewUri)
                addManagedPath(protectedPaths, task.sourceUri)
            }
        return protectedPaths
    }

    /**
     * Paths outside the managed dirs are dropped, so the set holds only paths that cleanup could
     * ever delete.
     */
    private fun addManagedPath(target: MutableSet<String>, rawPathOrUri: String) {
        val localPath = resolveLocalPath(rawPathOrUri) ?: return
        if (!isManagedFilePath(localPath)) return
        target.add(localPath)
    }

    private fun collectCandidateFiles(): List<File> {
        val candidates = mutableListOf<File>()
        // External dirs can hold other content, so only picked_ prefixed names are candidates
        // there, compared case-insensitively.
        candidates.addAll(managedExternalDirs().flatMap { dir ->
            listManagedFiles(dir) { file ->
                val name = file.name.lowercase()
                name.startsWith("picked_") || name.startsWith("picked_file_")
            }
        })
        candidates.addAll(managedInternalDirs().flatMap { dir ->
            listManagedFiles(dir) { true }
        })
        return candidates
    }

    private fun managedExternalDirs(): List<File> = listOf(
        context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        context.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
        context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
        context.getExternalFilesDir(Environment.DIRECTORY_MUSIC)
    ).filterNotNull()

    private fun managedInternalDirs(): List<File> = listOf(
        File(context.filesDir, "native-upload-engine/staging"),
        File(context.filesDir, "native-upload-engine/compressed"),
        File(context.cacheDir, "native-upload-engine/checkpoints"),
        File(context.cacheDir, "native-upload-engine/thumbs")
    )

    /**
     * Lists only direct children that are regular files, without descending into subdirectories; a
     * missing dir or a null listing yields an empty list.
     */
    private fun listManagedFiles(dir: File, predicate: (File) -> Boolean): List<File> {
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        return dir.listFiles()
            ?.filter { file ->
                file.isFile && predicate(file)
            }
            .orEmpty()
    }

    private fun resolveLocalPath(rawPathOrUri: String): String? {
        val value = rawPathOrUri.trim()
        if (value.isEmpty()) return null
        if (!value.contains("://")) {
            return File(value).absolutePath
        }
        val uri = runCatching { Uri.parse(value) }.getOrNull() ?: return null
        return when (uri.scheme) {
            "file" -> uri.path?.trim().orEmpty().ifEmpty { return null }.let { File(it).absolutePath }
            else -> null
        }
    }

    private fun isManagedFilePath(path: String): Boolean {
        val file = File(path).absolutePath
        // Files in external dirs only count when they carry the picked prefix
        val externalDir = managedExternalDirs().firstOrNull { dir -> file.startsWith(dir.absolutePath + File.separator) }
        if (externalDir != null) {
            val name = File(file).name.lowercase()
            return name.startsWith("picked_") || name.startsWith("picked_file_")
        }
        // A file at any depth below an internal dir counts here, although candidates come only
        // from direct children.
        return managedInternalDirs().any { dir -> file.startsWith(dir.absolutePath + File.separator) }
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
    }
}
