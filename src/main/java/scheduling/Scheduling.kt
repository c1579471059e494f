/*
 * Schedules uploads over the event store. WorkInitializer runs its setup inside the guard, and
 * WorkScheduler posts an upload for a context to the main looper after a backoff delay. Uploader
 * takes that context's events and logs them together with metrics read in a guarded section.
 */
package scheduling

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import app.bridge.MultiCallbackHandler
import storage.EventStore
import storage.MetricsStore

class Uploader(private val eventStore: EventStore, @JvmField val metricsStore: MetricsStore, private val guard: SynchronizationGuard) {
    // The transport's server can't be had; the log stands in for the upload.
    fun upload(context: String) {
        guard.runCriticalSection(MultiCallbackHandler(eventStore, 0))
        val events = eventStore.take(context)
        val metrics = guard.runCriticalSection(MultiCallbackHandler(metricsStore, 2))
        // Each payload is cast to ByteArray; any other payload type throws ClassCastException
        // here.
        Log.i("Uploader", "Uploaded to $context: ${events.map { String(it as ByteArray) }}, dropped: $metrics")
        guard.runCriticalSection(MultiCallbackHandler(this, 1))
    }
}

class WorkInitializer(@JvmField val eventStore: EventStore, @JvmField val scheduler: WorkScheduler, private val guard: SynchronizationGuard) {
    fun ensureContextsScheduled() {
        guard.runCriticalSection(MultiCallbackHandler(this, 3))
    }
}

class WorkScheduler(private val uploader: Uploader) {
    // Uploads on the main looper after 30 s times the attempt number.
    fun schedule(context: String, attemptNumber: Int) {
        // For example, attempt 1 waits 30 000 ms and attempt 3 waits 90 000 ms, while attempt 0
        // posts with no delay.
        Handler(Looper.getMainLooper()).postDelayed({ uploader.upload(context) }, 30_000L * attemptNumber)
    }
}
