/*
 * Provides reply plumbing for the core channels. Callback prepends a success value to its wrapped
 * list and replies it, or replies a wrapped error. CorePlugin forwards a task's outcome to such a
 * result, and apps holds the app names that the task runnables read and change.
 */
package firebasecore

import channel.MessageBridge
import errors.ErrorLists
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.Collections

object CoreApis {
    interface AppApi
    interface CoreApi

    interface Result {
        fun success(result: Any?)
        fun error(throwable: Throwable)
    }
}

object CoreApiSetup {
    open class Callback(private val wrapped: ArrayList<Any?>, private val reply: MessageBridge.Reply) : CoreApis.Result {
        override fun success(result: Any?) {
            // The result goes first, so the reply reads as the result followed by whatever wrapped
            // already held.
            wrapped.add(0, result)
            reply.reply(wrapped)
        }

        override fun error(throwable: Throwable) = reply.reply(ErrorLists.wrapError(throwable))
    }
}

object AppApiSetup {
    class Callback(wrapped: ArrayList<Any?>, reply: MessageBridge.Reply) : CoreApiSetup.Callback(wrapped, reply)
}

class CorePlugin : CoreApis.AppApi, CoreApis.CoreApi {
    // Replies when the task completes.
    fun completeWith(source: TaskCompletionSource<Any?>, result: CoreApis.Result) {
        // Play services runs this listener on the main thread by default, so the reply is sent
        // from there.
        source.task.addOnCompleteListener { if (it.isSuccessful) result.success(it.result) else result.error(it.exception!!) }
    }

    companion object {
        /** The names of the Firebase apps, process-wide. */
        @JvmField val apps: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())
    }
}
