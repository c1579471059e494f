/*
 * Checks the crash reporting wiring through the activity. Launch must join analytics and rollouts.
 * A second AnalyticsProxy on the same connector must fall back, and a third must give up.
 * recordError must reply null on success and the missing-key error otherwise, while the tracker
 * keeps failures and cancels warnings.
 */
package app.bridge

import app.bridge.Dart.next
import crashlytics.AnalyticsProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class CrashReportingTest {
    private val activity = Dart.launch()

    /**
     * Copies the arguments into a HashMap, the map the channel handler casts them to.
     */
    private fun record(args: Map<String, Any>) = Dart.send(activity, "firebase_crashlytics", "Crashlytics#recordError", HashMap(args)).next()

    @Test fun joinsAnalyticsAndRolloutsAtStart() {
        assertEquals(1, activity.analytics.breadcrumbReceiver!!.handlers.size)
        assertNotNull(activity.analytics.eventLogger)
        assertTrue(activity.rollouts.subscribed)
    }

    @Test fun fallsBackToCrashOriginThenGivesUp() {
        val second = AnalyticsProxy()
        // The activity's proxy registered first, so this second one is expected to get a receiver
        // and log "A new version", and the third to fail.
        MultiCallbackHandler(second, 4).handle { activity.connector }
        assertNotNull(second.breadcrumbReceiver)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg.startsWith("A new version") })
        val third = AnalyticsProxy()
        MultiCallbackHandler(third, 4).handle { activity.connector }
        assertNull(third.breadcrumbReceiver)
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg.startsWith("Could not register Firebase") })
    }

    @Test fun recordsErrorAndCancelsWarning() {
        assertEquals(listOf(null), record(mapOf("exception" to "boom")))
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg == "Recorded error: boom" })
        // An empty timer queue shows the 10-second warning was removed once the work finished.
        assertTrue(activity.tracker.timer.queue.isEmpty() && activity.tracker.failures.isEmpty())
    }

    @Test fun failingWorkIsRecordedAndReplied() {
        assertEquals(listOf("firebase_crashlytics", "Key exception is missing in the map.", null), record(mapOf()))
        assertEquals(1, activity.tracker.failures.size)
        // A later call still succeeds, so one failure does not stop the chain.
        assertEquals(listOf(null), record(mapOf("exception" to "after")))
    }
}
