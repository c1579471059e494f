/*
 * Keeps bookkeeping and thin proxies for the webview channels. InstanceRegistry maps each instance
 * to its identifier weakly, and each identifier to both a weak and a strong reference;
 * pendingReferences maps each weak reference back to its identifier, and addInstance fills all
 * four maps together. Every proxy subclass only passes the shared ProxyRegistrar up to its Api
 * base, which exposes it as registrar. PlatformWebViewClient answers the URL-loading callback with
 * a settable flag, and ValueCallbackAdapter forwards every value to the wrapped callback.
 */
package webviewflutter

import android.content.res.AssetManager
import android.os.Build
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import channel.MessageBridge
import java.lang.ref.WeakReference
import java.util.WeakHashMap

/** The instances that the Dart side refers to by identifier. */
class InstanceRegistry {
    /**
     * Keys are weak, but strongInstances holds the same instance, so an entry stays for as long as
     * its strong entry remains.
     */
    @JvmField val identifiers = WeakHashMap<Any, Long>()
    @JvmField val weakInstances = HashMap<Long, WeakReference<Any>>()
    @JvmField val strongInstances = HashMap<Long, Any>()
    /**
     * WeakReference compares by identity, so a lookup needs the exact reference created in
     * addInstance.
     */
    @JvmField val pendingReferences = HashMap<WeakReference<Any>, Long>()

    /**
     * Re-adding an identifier replaces its weak and strong entries but leaves the old reference in
     * pendingReferences.
     */
    fun addInstance(instance: Any, identifier: Long) {
        val reference = WeakReference(instance)
        // WeakHashMap compares keys with equals, so instances that are equal to each other share
        // one identifier entry.
        identifiers[instance] = identifier
        weakInstances[identifier] = reference
        strongInstances[identifier] = instance
        pendingReferences[reference] = identifier
    }
}

class ProxyRegistrar(@JvmField val instanceManager: InstanceRegistry) {
    /**
     * For example, on SDK 33 sdkIsAtLeast(26) is true and sdkIsAtLeast(34) is false.
     */
    fun sdkIsAtLeast(version: Int) = Build.VERSION.SDK_INT >= version
}

open class AssetManagerApi(@JvmField val registrar: ProxyRegistrar)
class AssetManagerProxy(registrar: ProxyRegistrar) : AssetManagerApi(registrar)

open class CookieManagerApi(@JvmField val registrar: ProxyRegistrar) {
    object Setup {
        /** Replies `[removed]`. */
        class RemoveCookiesCallback(private val reply: MessageBridge.Reply) : ValueCallback<Boolean> {
            /**
             * The list wrapper matches the channel's one-element success reply.
             */
            override fun onReceiveValue(removed: Boolean) = reply.reply(listOf(removed))
        }
    }
}
class CookieManagerProxy(registrar: ProxyRegistrar) : CookieManagerApi(registrar)

open class CustomViewCallbackApi(@JvmField val registrar: ProxyRegistrar)
class CustomViewCallbackProxy(registrar: ProxyRegistrar) : CustomViewCallbackApi(registrar)

open class GeolocationCallbackApi(@JvmField val registrar: ProxyRegistrar)
class GeolocationCallbackProxy(registrar: ProxyRegistrar) : GeolocationCallbackApi(registrar)

open class HttpAuthHandlerApi(@JvmField val registrar: ProxyRegistrar)
class HttpAuthHandlerProxy(registrar: ProxyRegistrar) : HttpAuthHandlerApi(registrar)

open class JavaScriptChannelApi(@JvmField val registrar: ProxyRegistrar)
class JavaScriptChannelProxy(registrar: ProxyRegistrar) : JavaScriptChannelApi(registrar)

open class PermissionRequestApi(@JvmField val registrar: ProxyRegistrar)
class PermissionRequestProxy(registrar: ProxyRegistrar) : PermissionRequestApi(registrar)

open class ViewApi(@JvmField val registrar: ProxyRegistrar)
class ViewProxy(registrar: ProxyRegistrar) : ViewApi(registrar)

class WebStorageApi(@JvmField val registrar: ProxyRegistrar)

open class WebViewClientApi(@JvmField val registrar: ProxyRegistrar)
class WebViewClientProxy(registrar: ProxyRegistrar) : WebViewClientApi(registrar) {
    open class PlatformWebViewClient : WebViewClient() {
        /**
         * Defaults to false, which lets the WebView load the URL itself.
         */
        @JvmField var returnValueForShouldOverrideUrlLoading = false

        @Deprecated("The request form calls this one.")
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?) = returnValueForShouldOverrideUrlLoading
    }

    /**
     * Inherits the flag behaviour unchanged.
     */
    class CompatWebViewClient : PlatformWebViewClient()
}

class FlutterAssetManager(@JvmField val assetManager: AssetManager)

/**
 * Pairs a channel name with the API it reports through.
 */
class JavaScriptChannel(@JvmField val channelName: String, @JvmField val api: JavaScriptChannelApi)

/** Kind 0 hands the WebView's Boolean to [callback]. */
class ValueCallbackAdapter(private val callback: ValueCallback<Boolean>, @JvmField val kind: Int) : ValueCallback<Boolean> by callback
