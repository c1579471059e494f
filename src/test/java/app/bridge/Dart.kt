/*
 * Launches MainActivity under Robolectric and sends messages into its bridge, collecting each
 * reply in a queue that next() drains while idling the main looper.
 */
package app.bridge

import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.BlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Plays the Dart side: launches the start and sends messages through its bridge. */
object Dart {
    fun launch(intent: Intent? = null): MainActivity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    // The replies that come back, in order.
    fun send(activity: MainActivity, channel: String, vararg args: Any?): BlockingQueue<Any> =
            LinkedBlockingQueue<Any>().also { replies -> activity.bridge.send(channel, arrayListOf(*args)) { replies.add(it) } }

    // Play services' task listeners run on the main looper, so it runs while the reply is awaited.
    fun BlockingQueue<Any>.next(): Any? {
        // Up to 50 rounds of 100 ms each, about five seconds in all, before it returns null.
        repeat(50) { shadowOf(Looper.getMainLooper()).idle(); poll(100, TimeUnit.MILLISECONDS)?.let { return it } }
        return null
    }
}
