/*
 * Holds per-context dropped counts that subclasses add to; loadMetrics returns a copy, so callers
 * never hold the live map.
 */
package storage

/** Counts of dropped events by context. */
open class MetricsStore {
    protected val dropped = HashMap<String, Int>()

    fun loadMetrics(): Map<String, Int> = synchronized(this) { HashMap(dropped) }

    fun resetMetrics() = synchronized(this) { dropped.clear() }
}
