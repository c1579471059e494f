/*
 * Holds the data types for the picker channel and the reply writer. On success ResultReply puts
 * the paths first in its wrapped list. An ApiError replies [code, message, null], and any other
 * throwable replies the three-part list from ErrorLists.
 */
package imagepicker

import channel.MessageBridge
import errors.ErrorLists

object Messages {
    interface ImagePickerApi

    enum class SourceCamera { REAR, FRONT }

    enum class SourceType { CAMERA, GALLERY }

    class SourceSpecification(@JvmField val sourceType: SourceType, @JvmField val camera: SourceCamera?)

    class SelectionOptions(@JvmField val maxDurationSeconds: Long?)

    class GeneralOptions(@JvmField val allowMultiple: Boolean, @JvmField val usePhotoPicker: Boolean)

    /**
     * Carries the short code that ResultReply puts first in an error reply.
     */
    class ApiError(@JvmField val code: String, message: String) : RuntimeException(message)
}

/** Replies the picked paths, or the error. */
class ResultReply(private val wrapped: ArrayList<Any?>, private val reply: MessageBridge.Reply) {
    fun success(paths: List<String>) {
        wrapped.add(0, paths)
        reply.reply(wrapped)
    }

    fun error(throwable: Throwable) = reply.reply(
            if (throwable is Messages.ApiError) listOf(throwable.code, throwable.message, null) else ErrorLists.wrapError(throwable))
}
