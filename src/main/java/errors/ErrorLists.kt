/*
 * Turns a throwable into the three-element error reply: class name, toString text, and the cause
 * with the stack trace.
 */
package errors

import android.util.Log

object ErrorLists {
    fun wrapError(error: Throwable): List<Any?> =
            listOf(error.javaClass.simpleName, error.toString(), "Cause: ${error.cause}, Stacktrace: ${Log.getStackTraceString(error)}")
}
