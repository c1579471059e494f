/*
 * Handlers registered before provide wait in a list. provide stores the provider, empties the list
 * under the lock and runs the handlers outside it. Handlers registered later run at once on the
 * caller's thread.
 */
package inject

import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider

/** A dependency that may be provided later; handlers run once it is. */
class DeferredDependency<T> : Deferred<T> {
    private var provider: Provider<T>? = null
    private val waiting = ArrayList<Deferred.DeferredHandler<T>>()

    override fun whenAvailable(handler: Deferred.DeferredHandler<T>) {
        val available = synchronized(this) { provider.also { if (it == null) waiting.add(handler) } }
        available?.let(handler::handle)
    }

    fun provide(provider: Provider<T>) {
        val handlers = synchronized(this) { this.provider = provider; waiting.toList().also { waiting.clear() } }
        // A second provide replaces the provider but does not run handlers that have already run.
        for (handler in handlers) handler.handle(provider)
    }
}
