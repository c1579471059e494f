/*
 * Drives the messaging bridge from a launched activity under Robolectric. One test launches with a
 * proxied-notification intent; the others send subscribeToTopic over the firebase_messaging
 * channel and check the decoded reply and the activity's topic queue.
 */
package app.bridge

import android.content.Intent
import app.bridge.Dart.next
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val activity = Dart.launch()

    /**
     * next() gives the decoded reply: a one-element list holding the result on success, or the
     * error's code, message and details on failure.
     */
    private fun subscribe(topic: String?) = Dart.send(activity, "firebase_messaging", "Messaging#subscribeToTopic", hashMapOf("topic" to topic)).next()

    @Test fun acknowledgesProxiedNotificationOnly() {
        assertEquals(1, Dart.launch(Intent().putExtra("google.message_id", "m1")).messaging.acknowledged)
        assertEquals("Proxied notification: m1", ShadowLog.getLogsForTag("FirebaseMessaging").single().msg)
        // The shared activity was launched without a message id, so nothing is acknowledged.
        assertEquals(0, activity.messaging.acknowledged)
    }

    @Test fun subscribesToTopic() {
        assertEquals(listOf(null), subscribe("news"))
        assertEquals(setOf("news"), activity.queue.topics)
    }

    @Test fun nullTopicFails() {
        assertEquals(listOf("firebase_messaging", "Invalid topic name", null), subscribe(null))
    }
}
