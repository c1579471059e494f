/*
 * Connects crash reporting to analytics: AnalyticsProxy keeps breadcrumb handlers until a receiver
 * is set, then passes new ones straight on.
 */
package crashlytics

import analyticsevents.BlockingEventLogger
import analyticsevents.BreadcrumbReceiver

class AnalyticsListener {
    @JvmField var breadcrumbReceiver: BreadcrumbReceiver? = null
    @JvmField var eventLogger: BlockingEventLogger? = null
}

class AnalyticsProxy {
    @JvmField val pendingHandlers = ArrayList<(String) -> Unit>()
    @JvmField var breadcrumbReceiver: BreadcrumbReceiver? = null
    @JvmField var eventLogger: BlockingEventLogger? = null

    // Hands the handler to the receiver, or keeps it until there is one.
    fun registerBreadcrumbHandler(handler: (String) -> Unit) = synchronized(this) {
        // register returns Unit, so the elvis falls back to pendingHandlers only when
        // breadcrumbReceiver is null.
        breadcrumbReceiver?.register(handler) ?: pendingHandlers.add(handler)
    }
}
