/*
 * Keeps topic subscription state and logs proxied notifications. OperationQueue pairs each
 * enqueued operation with a completion source. startSyncIfNeeded drains them in FIFO order, adding
 * the topic to topics or removing it, and completes each task, failing it when the topic is null.
 */
package app.bridge

import android.content.Intent
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

object MessagingAnalytics {
    fun logProxiedNotification(intent: Intent) {
        Log.d("FirebaseMessaging", "Proxied notification: " + intent.getStringExtra("google.message_id"))
    }
}

/** "S" subscribes to [topic], "U" unsubscribes. */
class PendingOperation(@JvmField val operation: String, @JvmField val topic: String?)

class OperationQueue {
    @JvmField val topics = LinkedHashSet<String>()
    private val pending = ArrayDeque<Pair<PendingOperation, TaskCompletionSource<Any?>>>()

    // The task completes when a sync applied the operation.
    fun enqueue(op: PendingOperation): Task<Any?> = TaskCompletionSource<Any?>().also { synchronized(this) { pending.add(op to it) } }.task

    fun startSyncIfNeeded() {
        while (true) {
            // Each item is taken under the lock but completed outside it, so work enqueued in the
            // meantime is drained by the same loop.
            val (op, source) = synchronized(this) { pending.removeFirstOrNull() } ?: return
            val topic = op.topic
            if (topic == null) {
                source.setException(IllegalArgumentException("Invalid topic name"))
                continue
            }
            // Any operation other than "S" removes, so "U" and unknown strings alike unsubscribe.
            synchronized(this) { if (op.operation == "S") topics.add(topic) else topics.remove(topic) }
            source.setResult(null)
        }
    }
}
