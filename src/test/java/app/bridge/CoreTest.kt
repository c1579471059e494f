/*
 * Checks the core channels end to end through the launched activity: initializing with no apps
 * replies the default name, and deleting an app replies null once and then an
 * IllegalArgumentException text.
 */
package app.bridge

import app.bridge.Dart.next
import firebasecore.CorePlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CoreTest {
    private val activity = Dart.launch()

    @Test fun initializesDefaultApp() {
        // apps is process-wide, so each test first sets the state it needs.
        CorePlugin.apps.clear()
        assertEquals(listOf(listOf("[DEFAULT]")), Dart.send(activity, "core.initialize").next())
    }

    @Test fun deletesApp() {
        CorePlugin.apps.add("other")
        assertEquals(listOf(null), Dart.send(activity, "app.delete", "other").next())
        assertFalse("other" in CorePlugin.apps)
        val error = Dart.send(activity, "app.delete", "other").next() as List<*>
        assertEquals("java.lang.IllegalArgumentException: No Firebase app named other", error[1])
    }
}
