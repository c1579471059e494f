package inject

fun interface DependencyProvider {
    fun get(): Any?
}

/** A dependency that may be provided later; handlers run once it is. */
class Deferred {
    fun interface DeferredHandler {
        fun onProviderAvailable(p0: DependencyProvider)
    }

    private var provider: DependencyProvider? = null
    private val waiting = ArrayList<DeferredHandler>()

    fun whenAvailable(handler: DeferredHandler) {
        val available = synchronized(this) { provider.also { if (it == null) waiting.add(handler) } }
        available?.let(handler::onProviderAvailable)
    }

    fun provide(provider: DependencyProvider) {
        val handlers = synchronized(this) { this.provider = provider; waiting.toList().also { waiting.clear() } }
        for (handler in handlers) handler.onProviderAvailable(provider)
    }
}
