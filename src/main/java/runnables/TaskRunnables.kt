/*
 * Completes a task source from the shared app-name set: one runnable removes a named app or fails,
 * and the other seeds the default name and returns a snapshot of all names.
 */
package runnables

import com.google.android.gms.tasks.TaskCompletionSource
import firebasecore.CorePlugin

/** Kind 17: deletes the app named [value]. */
class ValueTaskRunnable(private val value: String?, private val source: TaskCompletionSource<Any?>, @JvmField val kind: Int) : Runnable {
    override fun run() {
        // A null value removes nothing, so the task fails.
        if (CorePlugin.apps.remove(value)) source.setResult(null)
        else source.setException(IllegalArgumentException("No Firebase app named $value"))
    }
}

/** Kind 10: makes the default app when there is none and completes with the names of all apps. */
class TargetTaskRunnable(private val target: CorePlugin, private val source: TaskCompletionSource<Any?>, @JvmField val kind: Int) : Runnable {
    override fun run() {
        val apps = CorePlugin.apps
        // The copy is made under the set's own lock, so a concurrent add can't interleave with it.
        source.setResult(synchronized(apps) { if (apps.isEmpty()) apps.add("[DEFAULT]"); ArrayList(apps) })
    }
}
