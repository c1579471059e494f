/*
 * Adapts method calls onto a raw channel: the registered handler unpacks the call list and gives
 * the handler a ResultCallback that wraps each answer in a list.
 */
package channel

/** A method channel on [bridge]: a call is `[method, arguments]`, a success replies `[result]`, a failure `[code, message, details]`. */
class MethodBridge(bridge: MessageBridge, name: String, handler: (String, Any?, ResultCallback) -> Unit) {
    interface ResultCallback {
        fun succeed(result: Any?)
        fun fail(code: String, message: String?, details: Any?)
    }

    init {
        bridge.setMessageHandler(name) { message, reply ->
            val call = message as List<*>
            handler(call[0] as String, call[1], object : ResultCallback {
                override fun succeed(result: Any?) = reply.reply(listOf(result))
                override fun fail(code: String, message: String?, details: Any?) = reply.reply(listOf(code, message, details))
            })
        }
    }
}
