/*
 * Exercises the webview bridge's host-side handlers by sending channel messages with live Android
 * objects as arguments. Each test checks both the decoded reply and the effect on the object or on
 * the activity's instance registry. A handler with no result replies with a single null, one with
 * a result wraps it in a one-element list, and a failure replies with a list led by the
 * exception's simple class name.
 */
package app.bridge

import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebViewClient
import app.bridge.Dart.next
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import webviewflutter.FlutterAssetManager
import webviewflutter.JavaScriptChannel
import webviewflutter.WebViewClientProxy

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val activity = Dart.launch()
    private val done = listOf(null)

    private fun call(channel: String, vararg args: Any?) = Dart.send(activity, channel, *args).next()

    @Test fun clearsRegistry() {
        activity.registry.addInstance("x", 1L)
        assertEquals(done, call("instances.clear"))
        // Clearing must empty both the strong instance map and the identifier map.
        assertTrue(activity.registry.strongInstances.isEmpty() && activity.registry.identifiers.isEmpty())
    }

    @Test fun removesCookies() {
        val cookies = CookieManager.getInstance()
        cookies.setCookie("https://a.test", "k=v")
        assertEquals(listOf(true), call("cookies.removeAll", cookies))
        assertFalse(cookies.hasCookies())
    }

    @Test fun answersCallbacks() {
        val calls = ArrayList<Any>()
        // Each handler forwards straight to its callback, so the calls list fills in send order;
        // the geolocation callback receives origin, allow and retain as given.
        assertEquals(done, call("customView.hidden", WebChromeClient.CustomViewCallback { calls.add("hidden") }))
        assertEquals(done, call("geolocation.invoke", GeolocationPermissions.Callback { o, a, r -> calls.add("$o $a $r") }, "https://a.test", true, false))
        assertEquals(done, call("httpAuth.cancel", object : HttpAuthHandler() { override fun cancel() { calls.add("cancel") } }))
        assertEquals(done, call("permission.deny", object : PermissionRequest() {
            override fun getOrigin() = null
            override fun getResources() = arrayOf<String>()
            override fun grant(resources: Array<String>) {}
            override fun deny() { calls.add("deny") }
        }))
        assertEquals(listOf("hidden", "https://a.test true false", "cancel", "deny"), calls)
    }

    @Test fun listsAssets() {
        // The result is the list of names under the webkit asset folder, wrapped in the reply
        // list.
        assertEquals(listOf(listOf("android-weberror.png")), call("assets.list", FlutterAssetManager(activity.assets), "webkit"))
    }

    @Test fun registersChannelAndStorage() {
        assertEquals(done, call("javaScriptChannel.create", 7L, "bridge"))
        assertEquals("bridge", (activity.registry.strongInstances[7L] as JavaScriptChannel).channelName)
        assertEquals(done, call("webStorage.create", 8L))
        assertTrue(activity.registry.strongInstances[8L] is WebStorage)
    }

    @Test fun scrollsView() {
        val view = View(activity)
        // 4294967299 is 2^32 + 3; only its low 32 bits reach the view, so x scrolls by 3 while y
        // scrolls by 4.
        assertEquals(done, call("view.scrollBy", view, 4294967299L, 4L))
        assertEquals(3, view.scrollX)
        assertEquals(4, view.scrollY)
    }

    /**
     * The String overload of shouldOverrideUrlLoading is deprecated. Both proxy clients must
     * return the stored value from it, and any other WebViewClient is rejected.
     */
    @Suppress("DEPRECATION")
    @Test fun setsOverrideReturnValue() {
        val platform = WebViewClientProxy.PlatformWebViewClient()
        val compat = WebViewClientProxy.CompatWebViewClient()
        assertEquals(done, call("webViewClient.setReturnValue", platform, true))
        assertEquals(done, call("webViewClient.setReturnValue", compat, true))
        assertTrue(platform.shouldOverrideUrlLoading(null, "https://a.test") && compat.shouldOverrideUrlLoading(null, "https://a.test"))
        val error = call("webViewClient.setReturnValue", WebViewClient(), true) as List<*>
        assertEquals("IllegalStateException", error[0])
    }
}
