/*
 * Describes a session event by its type, a random id and wall-clock time, plus an encoder that
 * writes it as a JSON object with those three keys.
 */
package sessions

import org.json.JSONObject

class SessionEvent(@JvmField val eventType: EventType, @JvmField val sessionId: String, @JvmField val timestamp: Long) {
    enum class EventType { SESSION_START }
}

object SessionEvents {
    @JvmField val SESSION_EVENT_ENCODER = JsonEncoder()

    class JsonEncoder {
        fun encode(event: SessionEvent): String = JSONObject().put("eventType", event.eventType.name)
                .put("sessionId", event.sessionId).put("timestamp", event.timestamp).toString()
    }
}
