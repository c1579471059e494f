/*
 * Chains each submitted piece of work onto the previous task, so pieces run in submission order.
 * Each piece gets a 10-second slow-work warning and a failure listener. recordFailure logs the
 * exception and keeps it in failures.
 */
package reporting

import app.bridge.MultiCallbackHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import logging.Logger
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/** Runs work one piece after another and records the failures. */
class FailureTracker {
    @JvmField val failures: MutableList<Exception> = java.util.Collections.synchronizedList(ArrayList())
    /**
     * One thread; removeOnCancelPolicy drops cancelled warnings from the queue, which a test
     * checks is empty once the work ends.
     */
    @JvmField val timer = ScheduledThreadPoolExecutor(1).apply { removeOnCancelPolicy = true }
    private var last: Task<Any?> = Tasks.forResult(null)

    fun submit(work: Runnable): Task<Any?> = synchronized(this) {
        // continueWithTask starts this piece only when the previous task completes, whether it
        // succeeded or failed.
        val task = last.continueWithTask(MultiCallbackHandler(work, 0))
        last = task
        val warning = timer.schedule({ Logger.defaultLogger.warn("Work takes long", null) }, 10, TimeUnit.SECONDS)
        task.addOnCompleteListener(MultiCallbackHandler(warning, 0))
        task.addOnFailureListener(MultiCallbackHandler(this, 0))
    }

    companion object {
        fun recordFailure(tracker: FailureTracker?, e: Exception) {
            Logger.defaultLogger.warn("Work failed", e)
            tracker?.failures?.add(e)
        }
    }
}
