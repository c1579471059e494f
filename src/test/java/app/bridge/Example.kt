/*
 * Prints one reply for each kind of channel through the same helper the tests use; it asserts
 * nothing, so it fails only if a send throws.
 */
package app.bridge

import android.view.View
import app.bridge.Dart.next
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webviewflutter.FlutterAssetManager

/** The Dart side, played under Robolectric: launches MainActivity, sends a few messages and prints the replies. */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() {
        val activity = Dart.launch()
        // Each call waits for the first reply, or prints null once the helper times out.
        fun show(channel: String, vararg args: Any?) = println("$channel -> ${Dart.send(activity, channel, *args).next()}")
        show("core.initialize")
        show("assets.list", FlutterAssetManager(activity.assets), "webkit")
        show("view.scrollBy", View(activity), 10L, 20L)
        show("firebase_messaging", "Messaging#subscribeToTopic", hashMapOf("topic" to "news"))
        show("firebase_crashlytics", "Crashlytics#recordError", hashMapOf("exception" to "boom"))
        // An empty map makes recordError fail, so this line prints the error reply.
        show("firebase_crashlytics", "Crashlytics#recordError", hashMapOf<String, Any>())
    }
}
