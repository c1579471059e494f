/*
 * Checks the session-event transport on Robolectric's main looper. Launching logs a SESSION_START,
 * and the uploader runs 30 seconds later, logging the uploaded JSON events and a per-store count
 * of dropped events. Events stored before an eight-day clock jump are dropped and counted instead
 * of uploaded.
 */
package app.bridge

import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import sessions.SessionEvent
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val activity = Dart.launch()

    private fun uploads() = ShadowLog.getLogsForTag("Uploader").map { it.msg }

    @Test fun uploadsSessionStart30SecondsAfterStart() {
        assertEquals("Session Event Type: SESSION_START", ShadowLog.getLogsForTag("EventGDTLogger").single().msg)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(listOf<String>(), uploads())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(uploads().single(), uploads().single().matches(Regex("""Uploaded to sessions: \[\{"eventType":"SESSION_START",.*}], dropped: \{}""")))
    }

    @Test fun dropsAndCountsExpiredEvents() {
        // Moving the wall clock eight days ahead makes the start event stored at launch too old,
        // so only the newly persisted "recent" event is uploaded and the old one is counted under
        // sessions.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis() + Duration.ofDays(8).toMillis())
        activity.eventStore.persist("sessions", SessionEvent(SessionEvent.EventType.SESSION_START, "recent", 1), MultiCallbackHandler(null, 0))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(uploads().single(), uploads().single().matches(Regex(""".*"sessionId":"recent".*}], dropped: \{sessions=1}""")))
        // Dropped counts are reported with the upload and then cleared.
        assertEquals(mapOf<String, Int>(), activity.eventStore.loadMetrics())
    }
}
