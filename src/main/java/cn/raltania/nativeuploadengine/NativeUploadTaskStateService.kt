/*
 * Checks each upload task state change against a fixed whitelist, writes the resulting record
 * through the repository, and pushes the new snapshot to the foreground through the dispatcher.
 * The id-based transition loads the record and hands it to the record-based overload, which
 * validates the move, applies the patch, forces the target state, upserts, and emits an event
 * named after the target state. Progress writes skip terminal tasks and emit only progress events.
 * updateUploadProgress turns byte counts into a percentage, writes progress first, and then moves
 * the task into UPLOADING if it is not there already. The class keeps no task state of its own;
 * everything is read from and written to the repository.
 */
package cn.raltania.nativeuploadengine

import android.util.Log

/**
 * 上传任务状态服务。
 *
 * 统一校验状态流转、刷新任务快照，并决定发哪类前台事件。
 */
class NativeUploadTaskStateService(
    private val repository: NativeUploadTaskRepository,
    private val dispatcher: NativeUploadEventDispatcher,
) {
    companion object {
        private const val TAG = "NativeUploadEngine"
    }

    /**
     * 根据任务 ID 执行状态流转，并自动把最新快照广播给前台。
     */
    fun transition(
        taskId: String,
        targetState: NativeUploadState,
        patch: (NativeUploadTaskRecord) -> NativeUploadTaskRecord = { it },
    ): NativeUploadTaskRecord? {
        // An unknown task id returns null without logging or emitting anything.
        val current = repository.get(taskId) ?: return null
        return transition(current, targetState, patch)
    }

    /**
     * 根据已读取的任务快照执行状态流转。
     */
    fun transition(
        record: NativeUploadTaskRecord,
        targetState: NativeUploadState,
        patch: (NativeUploadTaskRecord) -> NativeUploadTaskRecord = { it },
    ): NativeUploadTaskRecord? {
        // A rejected move returns null before the patch runs, so the repository is left untouched.
        if (!canTransition(record.state, targetState)) {
            Log.w(TAG, "state transition rejected taskId=${record.taskId}, from=${record.state.value}, to=${targetState.value}")
            return null
        }

        // The state is copied in after the patch, so a patch cannot override the target state; the
        // record that upsert returns, not the patched input, is the one emitted and returned.
        val next = repository.upsert(
            patch(record).copy(state = targetState),
        )
        Log.d(TAG, "state transition taskId=${record.taskId}, from=${record.state.value}, to=${targetState.value}")
        // Same-state moves pass canTransition, so they still write and re-emit; for example,
        // UPLOADING to UPLOADING emits native-upload-state again.
        dispatcher.emit(resolveEventName(targetState), next.toJson().toMap())
        return next
    }

    /**
     * 单独提供的进度刷新入口，只发送进度事件。
     */
    fun updateProgress(
        taskId: String,
        progress: Int,
        sentBytes: Long,
        totalBytes: Long,
    ): NativeUploadTaskRecord? {
        val current = repository.get(taskId) ?: return null
        // 终态任务不再覆盖进度。
        if (current.isTerminal) return current
        // Progress writes pass persistImmediately = false, unlike transition, so they are coalesced
        // and keep updatedAt.
        val next = repository.upsert(
            current.copy(
                progress = progress,
                sentBytes = sentBytes,
                totalBytes = totalBytes,
            ),
            persistImmediately = false,
        )
        // A progress event is sent for every non-terminal write, and no state event is sent,
        // whatever the task's current state.
        dispatcher.emitProgress(taskId, next.toJson().toMap())
        return next
    }

    /**
     * 上传阶段统一走这里刷新字节级进度，并保证任务状态已经切到 UPLOADING。
     */
    fun updateUploadProgress(
        taskId: String,
        sentBytes: Long,
        totalBytes: Long,
    ): NativeUploadTaskRecord? {
        val current = repository.get(taskId) ?: return null
        // Terminal tasks come back unchanged, and nothing is written or emitted.
        if (current.isTerminal) return current
        val progress = calculateProgress(sentBytes, totalBytes)
        // Progress is written before any state change, so the state event that may follow already
        // carries the new byte counts.
        val next = updateProgress(taskId, progress, sentBytes, totalBytes) ?: return null
        if (next.state != NativeUploadState.UPLOADING) {
            // If the current state may not move to UPLOADING (for example PENDING or ERROR),
            // transition returns null and the progress-updated record is returned in its old
            // state.
            return transition(next, NativeUploadState.UPLOADING) ?: next
        }
        return next
    }

    /**
     * 状态机采用白名单模式，只允许下面列出的状态跳转。
     */
    fun canTransition(
        from: NativeUploadState,
        to: NativeUploadState,
    ): Boolean {
        // Staying in the same state is always allowed, even for SUCCESS and CANCELLED.
        if (from == to) return true
        return when (from) {
            NativeUploadState.PENDING -> to == NativeUploadState.WAITING || to == NativeUploadState.PROCESSING || to == NativeUploadState.CANCELLED
            NativeUploadState.PROCESSING ->
                to == NativeUploadState.WAITING ||
                    to == NativeUploadState.UPLOADING ||
                    to == NativeUploadState.SUCCESS ||
                    to == NativeUploadState.ERROR ||
                    to == NativeUploadState.CANCELLED
            NativeUploadState.WAITING ->
                to == NativeUploadState.PROCESSING ||
                    to == NativeUploadState.COMPRESSING ||
                    to == NativeUploadState.STAGING ||
                    to == NativeUploadState.UPLOADING ||
                    to == NativeUploadState.CANCELLED ||
                    to == NativeUploadState.ERROR
            NativeUploadState.COMPRESSING -> to == NativeUploadState.STAGING || to == NativeUploadState.WAITING || to == NativeUploadState.UPLOADING || to == NativeUploadState.ERROR || to == NativeUploadState.CANCELLED
            NativeUploadState.STAGING -> to == NativeUploadState.UPLOADING || to == NativeUploadState.ERROR || to == NativeUploadState.CANCELLED
            NativeUploadState.UPLOADING -> to == NativeUploadState.SUCCESS || to == NativeUploadState.ERROR || to == NativeUploadState.CANCELLED || to == NativeUploadState.STAGING
            // From ERROR the task can only go back to WAITING or be cancelled.
            NativeUploadState.ERROR -> to == NativeUploadState.WAITING || to == NativeUploadState.CANCELLED
            // SUCCESS and CANCELLED have no outgoing moves other than to themselves.
            NativeUploadState.SUCCESS, NativeUploadState.CANCELLED -> false
        }
    }

    /**
     * 不同状态映射到不同原生事件。
     */
    private fun resolveEventName(state: NativeUploadState): String {
        // Every state not listed here, such as UPLOADING or WAITING, shares the generic state
        // event.
        return when (state) {
            NativeUploadState.ERROR -> "native-upload-error"
            NativeUploadState.SUCCESS -> "native-upload-complete"
            NativeUploadState.CANCELLED -> "native-upload-cancelled"
            else -> "native-upload-state"
        }
    }

    /**
     * 将字节进度换算成 0-100 的整数进度。
     */
    private fun calculateProgress(
        sentBytes: Long,
        totalBytes: Long,
    ): Int {
        // A total of zero or less gives 0 instead of dividing by zero.
        if (totalBytes <= 0L) return 0
        // For example, 512 of 2048 bytes gives 51200 / 2048 = 25, and a sent count larger than the
        // total is clamped to 100.
        return ((sentBytes * 100L) / totalBytes).toInt().coerceIn(0, 100)
    }
}
