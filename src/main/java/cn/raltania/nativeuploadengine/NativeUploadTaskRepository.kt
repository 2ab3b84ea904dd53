/*
 * Keeps upload task records in a concurrent in-memory map, backed by a JSON file in the app's
 * files directory. initialize must run before anything is written to disk. On load, every
 * unfinished record is turned into an error, because its upload cannot resume. Writes either go to
 * disk at once or, for progress updates, are merged into one delayed flush on the disk executor.
 * snapshot prunes old records as a side effect and returns all active records plus the newest
 * terminal ones.
 */
package cn.raltania.nativeuploadengine

import android.content.Context
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray

class NativeUploadTaskRepository {
    companion object {
        /**
         * At most this many terminal records stay in storage, newest by updatedAt first.
         */
        private const val TERMINAL_STORAGE_LIMIT = 120
        /**
         * snapshot returns only this many terminal records, while active records are never capped.
         */
        private const val SNAPSHOT_TERMINAL_LIMIT = 40
        private const val TERMINAL_RETENTION_MS = 24 * 60 * 60 * 1000L
        private const val ACTIVE_STALE_RETENTION_MS = 24 * 60 * 60 * 1000L
        private const val PROGRESS_FLUSH_DELAY_MS = 1000L
        private const val ERROR_STALE_ACTIVE_TASK = "STALE_ACTIVE_TASK"
        private const val ERROR_PROCESS_RESTARTED_TASK = "PROCESS_RESTARTED_TASK"
    }

    private val tasks = ConcurrentHashMap<String, NativeUploadTaskRecord>()
    /**
     * This stays null until initialize runs, and persist does nothing while it is null, so earlier
     * writes live only in memory.
     */
    private var storageFile: File? = null
    /**
     * This is true while a delayed flush is queued, and persist resets it.
     */
    private val progressFlushPending = AtomicBoolean(false)

    @Synchronized
    fun initialize(context: Context) {
        // Later calls are no-ops, so records are loaded from disk only once.
        if (storageFile != null) return
        val directory = File(context.filesDir, "native-upload-engine")
        directory.mkdirs()
        storageFile = File(directory, "tasks.json")
        loadFromDisk()
    }

    fun upsert(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
        return upsert(record, persistImmediately = true)
    }

    /**
     * updatedAt is restamped only with persistImmediately; with it false (progress and new
     * records), updatedAt is kept and writes are coalesced, so at most one delayed flush is
     * pending at a time.
     */
    fun upsert(record: NativeUploadTaskRecord, persistImmediately: Boolean): NativeUploadTaskRecord {
        // Only immediate writes restamp updatedAt, which is what ordering and retention are based
        // on.
        val updated = if (persistImmediately) record.copy(updatedAt = System.currentTimeMillis()) else record
        tasks[updated.taskId] = updated
        if (persistImmediately) {
            persist()
        } else {
            scheduleProgressFlush()
        }
        return updated
    }

    fun flush() {
        persist()
    }

    fun get(taskId: String): NativeUploadTaskRecord? = tasks[taskId]

    /**
     * The list is ordered newest first by updatedAt.
     */
    fun all(): List<NativeUploadTaskRecord> = tasks.values.sortedByDescending { it.updatedAt }

    /**
     * For example, with 100 terminal records from the last day, all 100 stay stored (the cap is
     * 120), but only the newest 40 are returned. Pruning here may also write to disk.
     */
    fun snapshot(): List<NativeUploadTaskRecord> {
        pruneStaleActiveTasks()
        pruneTerminalTasks()
        val allTasks = all()
        val activeTasks = allTasks.filter { !it.isTerminal }
        val terminalTasks = allTasks.filter(NativeUploadTaskRecord::isTerminal).take(SNAPSHOT_TERMINAL_LIMIT)
        // The two groups are merged and sorted again so the caller sees one list, newest first.
        return (activeTasks + terminalTasks).sortedByDescending { it.updatedAt }
    }

    fun remove(taskId: String): Boolean {
        val removed = tasks.remove(taskId) != null
        if (removed) {
            persist()
        }
        return removed
    }

    fun toJsonArray(): JSONArray {
        val jsonArray = JSONArray()
        snapshot().forEach { jsonArray.put(it.toJson()) }
        return jsonArray
    }

    @Synchronized
    private fun loadFromDisk() {
        val file = storageFile ?: return
        if (!file.exists()) return
        // Read or parse failures are swallowed. Records added before the failure stay in memory,
        // and the file is not rewritten.
        runCatching {
            val array = JSONArray(file.readText())
            for (index in 0 until array.length()) {
                val record = markRecoveredActiveTaskAsFailed(
                    sanitizeLegacyRecord(NativeUploadTaskRecord.fromStorageJson(array.getJSONObject(index)))
                )
                // Records with a blank taskId are dropped.
                if (record.taskId.isNotBlank()) {
                    tasks[record.taskId] = record
                }
            }
            // Both prunes skip their own writes, so the cleaned set is written once below.
            pruneStaleActiveTasks(persistAfterPrune = false)
            pruneTerminalTasks(persistAfterPrune = false)
            persist()
        }
    }

    private fun sanitizeLegacyRecord(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
        val stagingPath = record.stagingPath.trim()
        // A stagingPath containing "://" is not a plain file path, so both the staging and checkpoint
        // paths are cleared.
        if (!stagingPath.contains("://")) {
            return record
        }
        return record.copy(
            stagingPath = "",
            checkpointPath = ""
        )
    }

    /**
     * updatedAt is kept, so terminal retention still counts from the record's last update before
     * the restart.
     */
    private fun markRecoveredActiveTaskAsFailed(record: NativeUploadTaskRecord): NativeUploadTaskRecord {
        if (record.isTerminal) {
            return record
        }
        return record.copy(
            state = NativeUploadState.ERROR,
            errorCode = ERROR_PROCESS_RESTARTED_TASK,
            errorMessage = "应用重启，上传任务已中断"
        )
    }

    @Synchronized
    private fun persist() {
        // The flag is cleared before writing, so a progress update that arrives during this write
        // can schedule another flush.
        progressFlushPending.set(false)
        val file = storageFile ?: return
        val jsonArray = JSONArray()
        all().forEach { jsonArray.put(it.toStorageJson()) }
        // Write failures are ignored, and the in-memory state remains the source of truth.
        runCatching {
            file.writeText(jsonArray.toString())
        }
    }

    private fun scheduleProgressFlush() {
        // Only the caller that flips the flag from false to true schedules a flush, so updates
        // within the delay share one write.
        if (!progressFlushPending.compareAndSet(false, true)) {
            return
        }
        NativeUploadExecutors.disk.execute {
            // An interrupted sleep is ignored, and persist still writes every current record.
            runCatching { Thread.sleep(PROGRESS_FLUSH_DELAY_MS) }
            persist()
        }
    }

    private fun pruneTerminalTasks(persistAfterPrune: Boolean = true) {
        val now = System.currentTimeMillis()
        val terminalTasks = tasks.values
            .filter(NativeUploadTaskRecord::isTerminal)
            .sortedByDescending { it.updatedAt }
        // For example, 130 terminal records all within 24 hours keep the newest 120. A record
        // older than 24 hours is removed even when under the cap.
        val retainedTerminalTasks = terminalTasks
            .filter { now - it.updatedAt <= TERMINAL_RETENTION_MS }
            .take(TERMINAL_STORAGE_LIMIT)
        val terminalTaskIdsToRemove = terminalTasks
            .map(NativeUploadTaskRecord::taskId)
            .filterNot(retainedTerminalTasks.map(NativeUploadTaskRecord::taskId).toSet()::contains)
        if (terminalTaskIdsToRemove.isEmpty()) {
            return
        }
        terminalTaskIdsToRemove.forEach(tasks::remove)
        if (persistAfterPrune) {
            persist()
        }
    }

    private fun pruneStaleActiveTasks(persistAfterPrune: Boolean = true) {
        val now = System.currentTimeMillis()
        val staleActiveTasks = tasks.values.filter {
            // Only records idle for strictly more than 24 hours count as stale.
            !it.isTerminal && (now - it.updatedAt) > ACTIVE_STALE_RETENTION_MS
        }
        if (staleActiveTasks.isEmpty()) {
            return
        }
        // Setting updatedAt to now makes a record that has just expired begin its terminal
        // retention period, so the terminal prune that follows in snapshot keeps it.
        staleActiveTasks.forEach { record ->
            tasks[record.taskId] = record.copy(
                state = NativeUploadState.ERROR,
                errorCode = ERROR_STALE_ACTIVE_TASK,
                errorMessage = "上传任务已过期，请重新上传",
                updatedAt = now
            )
        }
        if (persistAfterPrune) {
            persist()
        }
    }
}
