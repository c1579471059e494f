/*
 * Routes messages by channel name: send looks up the channel's handler and hands it the message
 * along with the caller's Reply wrapped in ReplyAdapter. The wrapper lets each message be answered
 * once; a second reply throws IllegalStateException. The caller's Reply runs on whatever thread
 * answers.
 */
package channel

import java.util.concurrent.atomic.AtomicBoolean

/** Binary-messenger channels: one handler a channel, [send] plays the Dart side. */
class MessageBridge {
    fun interface Reply {
        fun reply(reply: Any?)
    }

    fun interface MessageHandler {
        fun handleMessage(message: Any?, reply: Reply)
    }

    class IncomingHandler(private val handler: MessageHandler) {
        fun onMessage(message: Any?, reply: Reply) = handler.handleMessage(message, ReplyAdapter(reply))

        /** Sends the one reply a message may have. */
        class ReplyAdapter(private val reply: Reply) : Reply {
            private val done = AtomicBoolean()

            override fun reply(reply: Any?) {
                check(done.compareAndSet(false, true)) { "Reply already submitted" }
                this.reply.reply(reply)
            }
        }
    }

    private val handlers = HashMap<String, MessageHandler>()

    fun setMessageHandler(channel: String, handler: MessageHandler) {
        // Replaces any handler already on the channel.
        handlers[channel] = handler
    }

    /**
     * getValue throws NoSuchElementException for a channel that has no handler.
     */
    fun send(channel: String, message: Any?, reply: Reply) = IncomingHandler(handlers.getValue(channel)).onMessage(message, reply)
}
