/*
 * Wraps android.util.Log with a fixed tag; defaultLogger uses the crash reporting tag that the
 * tests search.
 */
package logging

import android.util.Log

class Logger(private val tag: String) {
    fun debug(message: String) = Log.d(tag, message)

    fun warn(message: String, error: Throwable?) = Log.w(tag, message, error)

    companion object {
        @JvmField val defaultLogger = Logger("FirebaseCrashlytics")
    }
}
