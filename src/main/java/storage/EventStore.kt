/*
 * Keeps payloads per context string, each stamped with elapsed realtime when it is persisted. The
 * store is also the metrics store and the synchronization guard. Every method and critical section
 * locks this same instance, so a section can call the store's methods reentrantly.
 */
package storage

import android.os.SystemClock
import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard

/** Events by context, each with the time it was stored. */
class EventStore : MetricsStore(), SynchronizationGuard {
    private class Stored(val payload: Any?, val time: Long)

    private val events = HashMap<String, MutableList<Stored>>()

    override fun <T> runCriticalSection(section: SynchronizationGuard.CriticalSection<T>): T = synchronized(this) { section.execute() }

    fun persist(context: String, event: Any?, transformer: Transformer<Any?, Any?>) = synchronized(this) {
        // The transformer runs inside the lock, before the payload is stored.
        events.getOrPut(context) { ArrayList() }.add(Stored(transformer.apply(event), SystemClock.elapsedRealtime()))
    }

    // Drops events older than 7 days and counts them as dropped.
    fun cleanUp(): Int = synchronized(this) {
        // Elapsed realtime counts from boot, so within the first week after boot oldest is
        // negative and nothing expires.
        val oldest = SystemClock.elapsedRealtime() - 7 * 24 * 3600_000L
        var count = 0
        for ((context, stored) in events) {
            val expired = stored.count { it.time < oldest }
            if (expired > 0) {
                stored.removeAll { it.time < oldest }
                // Adds to any earlier count: for example, 3 expired now after 2 before gives 5.
                dropped.merge(context, expired, Int::plus)
                count += expired
            }
        }
        count
    }

    /**
     * Contexts that cleanUp emptied stay as keys but are left out here.
     */
    fun loadActiveContexts(): List<String> = synchronized(this) { events.filterValues { it.isNotEmpty() }.keys.toList() }

    // Removes and returns the context's payloads for upload.
    fun take(context: String): List<Any?> = synchronized(this) { events.remove(context).orEmpty().map { it.payload } }
}
