/*
 * Queues upload jobs and runs them on an executor under two limits: a global maxConcurrency and a
 * per-policy-key running limit. enqueue adds a job and calls drainLocked. drainLocked starts each
 * runnable job, and when that job's action ends, finish frees its slot and drains again. The
 * queue, sets and counters are guarded by the instance lock. Cancellation flags sit in a
 * concurrent set because isCancelled is read without the lock, including from worker threads.
 */
package cn.raltania.nativeuploadengine

import android.util.Log

import java.util.ArrayDeque
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService

class NativeUploadScheduler(
    private val uploadExecutor: ExecutorService,
    private val repository: NativeUploadTaskRepository,
    private val stateService: NativeUploadTaskStateService,
    private val concurrencyPolicy: NativeUploadConcurrencyPolicy,
    private val maxConcurrency: Int = 1
) {
    /**
     * policyDecision supplies the key and limit that gate when the job may start. action runs on
     * the executor.
     */
    data class UploadJob(
        val taskId: String,
        val policyDecision: NativeUploadConcurrencyDecision,
        val action: () -> Unit
    )

    private val waitingQueue = ArrayDeque<UploadJob>()
    /**
     * Mirrors the task ids in waitingQueue for fast duplicate checks in enqueue.
     */
    private val waitingTaskIds = linkedSetOf<String>()
    private val runningTaskIds = linkedSetOf<String>()
    /**
     * Remembers each running task's policy key, because finish only receives the task id.
     */
    private val runningTaskPolicyKeys = linkedMapOf<String, String>()
    /**
     * Holds running counts per policy key. A key is removed when its count reaches zero, so
     * snapshot lists only active keys.
     */
    private val runningPolicyCounts = linkedMapOf<String, Int>()
    private val cancelledTaskIds = ConcurrentHashMap.newKeySet<String>()

    @Synchronized
    fun enqueue(job: UploadJob): Boolean {
        val current = repository.get(job.taskId) ?: return false
        if (current.isTerminal || job.taskId in waitingTaskIds || job.taskId in runningTaskIds) {
            Log.w(
                TAG,
                "enqueue rejected taskId=${job.taskId}, state=${current.state.value}, waiting=${waitingTaskIds.size}, running=${runningTaskIds.size}"
            )
            return false
        }
        waitingQueue.add(job)
        waitingTaskIds += job.taskId
        /**
         * A fresh enqueue clears any cancellation flag left from an earlier run of the same task.
         */
        cancelledTaskIds.remove(job.taskId)
        Log.d(
            TAG,
            "enqueue taskId=${job.taskId}, waiting=${waitingTaskIds.size}, running=${runningTaskIds.size}, policyKey=${job.policyDecision.policyKey}, maxRunning=${job.policyDecision.maxRunning}"
        )
        drainLocked()
        return true
    }

    @Synchronized
    fun cancel(taskId: String): Boolean {
        // The flag is set first so a running job sees the cancellation at its next isCancelled
        // check.
        cancelledTaskIds += taskId
        val unfinished = repository.get(taskId)?.isTerminal == false
        val removedWaiting = waitingQueue.removeAll { it.taskId == taskId }
        waitingTaskIds -= taskId
        val taskStillRunning = taskId in runningTaskIds
        stateService.transition(taskId, NativeUploadState.CANCELLED) {
            it.copy(errorMessage = "上传已取消")
        }
        Log.d(
            TAG,
            "cancel taskId=${taskId}, removedWaiting=${removedWaiting}, waiting=${waitingTaskIds.size}, running=${runningTaskIds.size}"
        )
        // A running task keeps its slot until its action returns and finish drains the queue, so
        // draining is only done here when it is not running.
        if (!taskStillRunning) {
            drainLocked()
        }
        // Also returns true for a known unfinished task that was neither waiting nor running; a
        // finished task answers false.
        return removedWaiting || unfinished
    }

    fun isCancelled(taskId: String): Boolean {
        // A task counts as cancelled if it is flagged, or if its stored state is already
        // CANCELLED.
        return taskId in cancelledTaskIds || repository.get(taskId)?.state == NativeUploadState.CANCELLED
    }

    @Synchronized
    fun snapshot(): Map<String, Any> {
        val records = repository.all()
        return mapOf(
            "waitingCount" to waitingTaskIds.size,
            "runningCount" to runningTaskIds.size,
            "successCount" to records.count { it.state == NativeUploadState.SUCCESS },
            "errorCount" to records.count { it.state == NativeUploadState.ERROR },
            "cancelledCount" to records.count { it.state == NativeUploadState.CANCELLED },
            "policyRunning" to runningPolicyCounts.toMap(),
            "maxConcurrency" to maxConcurrency
        )
    }

    @Synchronized
    private fun drainLocked() {
        // Each pass needs a free global slot. The loop breaks when every waiting job's policy key
        // is at its limit.
        while (runningTaskIds.size < maxConcurrency && waitingQueue.isNotEmpty()) {
            val nextJob = pollRunnableJobLocked() ?: break
            waitingTaskIds -= nextJob.taskId
            // A cancelled job is dropped without taking a slot, and the loop moves on to the next
            // job.
            if (isCancelled(nextJob.taskId)) {
                continue
            }
            runningTaskIds += nextJob.taskId
            increasePolicyRunning(nextJob.taskId, nextJob.policyDecision.policyKey)
            Log.d(
                TAG,
                "dequeue taskId=${nextJob.taskId}, waiting=${waitingTaskIds.size}, running=${runningTaskIds.size}, policyKey=${nextJob.policyDecision.policyKey}, maxRunning=${nextJob.policyDecision.maxRunning}"
            )
            // finish runs in finally, so the slot is freed and the queue drained even if the
            // action throws.
            uploadExecutor.execute {
                try {
                    nextJob.action()
                } finally {
                    finish(nextJob.taskId)
                }
            }
        }
    }

    /**
     * Called only while the lock is held. It returns the first waiting job whose policy key has
     * room, so later jobs can overtake blocked ones. For example, with queue [A(key x), B(key y)]
     * and x at its limit, B is returned and A stays queued.
     */
    private fun pollRunnableJobLocked(): UploadJob? {
        val iterator = waitingQueue.iterator()
        while (iterator.hasNext()) {
            val job = iterator.next()
            val policyKey = job.policyDecision.policyKey
            val policyRunning = runningPolicyCounts[policyKey] ?: 0
            // The policy limit is clamped to between 1 and maxConcurrency. With maxConcurrency 3,
            // a maxRunning of 0 becomes 1 and a maxRunning of 5 becomes 3.
            val policyMaxRunning = job.policyDecision.maxRunning.coerceIn(1, maxConcurrency)
            if (policyRunning >= policyMaxRunning) {
                continue
            }
            iterator.remove()
            return job
        }
        return null
    }

    @Synchronized
    private fun finish(taskId: String) {
        runningTaskIds -= taskId
        decreasePolicyRunning(taskId)
        cancelledTaskIds.remove(taskId)
        Log.d(
            TAG,
            "finish taskId=${taskId}, waiting=${waitingTaskIds.size}, running=${runningTaskIds.size}"
        )
        drainLocked()
    }

    /**
     * A task with no recorded key changes nothing. Otherwise a count of 2 becomes 1, and a count
     * of 1 drops to 0 and the key is removed. coerceAtLeast keeps the count from going negative.
     */
    private fun decreasePolicyRunning(taskId: String) {
        val policyKey = runningTaskPolicyKeys.remove(taskId) ?: return
        val next = ((runningPolicyCounts[policyKey] ?: 1) - 1).coerceAtLeast(0)
        if (next == 0) {
            runningPolicyCounts.remove(policyKey)
        } else {
            runningPolicyCounts[policyKey] = next
        }
    }

    /**
     * Called only from drainLocked under the lock, once per started job, so each increase is
     * matched by one decrease in finish.
     */
    private fun increasePolicyRunning(taskId: String, policyKey: String) {
        runningTaskPolicyKeys[taskId] = policyKey
        runningPolicyCounts[policyKey] = (runningPolicyCounts[policyKey] ?: 0) + 1
    }

    companion object {
        private const val TAG = "NativeUploadEngine"
    }
}
