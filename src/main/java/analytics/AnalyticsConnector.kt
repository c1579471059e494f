/*
 * Grants each origin string at most one listener; the map's own lock makes two racing
 * registrations for one origin end with a single winner.
 */
package analytics

class AnalyticsConnector {
    private val listeners = HashMap<String, Any>()

    // One listener an origin: the registration, or null when the origin is taken.
    fun registerListener(origin: String, listener: Any): Any? =
            synchronized(listeners) { if (listeners.putIfAbsent(origin, listener) == null) listener else null }
}
