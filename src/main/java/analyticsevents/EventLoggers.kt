/*
 * Holds the analytics event types: two logger classes whose constructors take a connector or a
 * logger but store nothing, and a receiver that appends breadcrumb handlers in order.
 */
package analyticsevents

import analytics.AnalyticsConnector

class ConnectorEventLogger(connector: AnalyticsConnector)

class BlockingEventLogger(logger: ConnectorEventLogger)

class BreadcrumbReceiver {
    @JvmField val handlers = ArrayList<(String) -> Unit>()

    fun register(handler: (String) -> Unit) {
        handlers.add(handler)
    }
}
