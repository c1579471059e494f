/*
 * Wires the app at launch: onCreate sets one handler on each named channel of the shared bridge,
 * then adds two method channels, one for recording errors and one for topic subscription. It also
 * passes the launch intent's cloud message to the messaging object and resolves two deferred
 * dependencies, one for analytics and one for rollouts. It then stores a session-start event and
 * asks the work initializer to schedule uploads. The fields are public so tests can send messages
 * through bridge and inspect tracker, analytics, rollouts and the stores. Activity results and
 * permission answers go straight to the picker delegate, which owns the single pending pick.
 */
package app.bridge

import analytics.AnalyticsConnector
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import channel.MessageBridge
import channel.MethodBridge
import com.google.android.gms.cloudmessaging.CloudMessage
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import crashlytics.AnalyticsProxy
import firebasecore.CorePlugin
import imagepicker.ImagePickerDelegate
import imagepicker.ImagePickerPlugin
import inject.DeferredDependency
import remoteconfig.RolloutsInterop
import reporting.FailureTracker
import scheduling.Uploader
import scheduling.WorkInitializer
import scheduling.WorkScheduler
import sessions.SessionEvent
import storage.EventStore
import webviewflutter.*
import java.util.UUID

/** Launcher activity: creates the plugins and sets each handler on its channel of [bridge]. */
class MainActivity : Activity() {
    @JvmField val bridge = MessageBridge()
    /**
     * Built from this activity before onCreate runs; it starts pick activities on it and gets
     * their outcomes through the two overrides at the end of the class.
     */
    @JvmField val picker = ImagePickerDelegate(this)
    @JvmField val registry = InstanceRegistry()
    @JvmField val tracker = FailureTracker()
    /**
     * Passed into the subscribeToTopic task chain as its starting value.
     */
    @JvmField val queue = OperationQueue()
    @JvmField val messaging = FirebaseMessaging()
    @JvmField val connector = AnalyticsConnector()
    @JvmField val analytics = AnalyticsProxy()
    @JvmField val rollouts = RolloutsInterop()
    /**
     * Acts at once as event store, metrics store and synchronization guard for the uploader and
     * the work initializer.
     */
    @JvmField val eventStore = EventStore()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val core = CorePlugin()
        // Every webview proxy gets this one registrar over the shared registry, so they all see
        // the same instances.
        val registrar = ProxyRegistrar(registry)
        // setMessageHandler overwrites, so if a channel name appeared twice only its last handler
        // would remain.
        mapOf(
                "app.delete" to MultiCallbackHandler(core, 11),
                "core.initialize" to MultiCallbackHandler(core, 12),
                "picker.pickVideo" to MultiCallbackHandler(ImagePickerPlugin(picker), 14),
                "instances.clear" to MultiCallbackHandler(registry, 16),
                "cookies.removeAll" to MultiCallbackHandler(CookieManagerProxy(registrar), 17),
                "customView.hidden" to MultiCallbackHandler(CustomViewCallbackProxy(registrar), 18),
                "assets.list" to MultiCallbackHandler(AssetManagerProxy(registrar), 19),
                "geolocation.invoke" to MultiCallbackHandler(GeolocationCallbackProxy(registrar), 20),
                "httpAuth.cancel" to MultiCallbackHandler(HttpAuthHandlerProxy(registrar), 21),
                "javaScriptChannel.create" to MultiCallbackHandler(JavaScriptChannelProxy(registrar), 22),
                "permission.deny" to MultiCallbackHandler(PermissionRequestProxy(registrar), 23),
                "view.scrollBy" to MultiCallbackHandler(ViewProxy(registrar), 24),
                "webStorage.create" to MultiCallbackHandler(WebStorageApi(registrar), 25),
                "webViewClient.setReturnValue" to MultiCallbackHandler(WebViewClientProxy(registrar), 26)
        ).forEach(bridge::setMessageHandler)

        // Records the error that the Dart side reports; the reply comes when the work is done.
        MethodBridge(bridge, "firebase_crashlytics") { method, args, result ->
            if (method == "Crashlytics#recordError") tracker.submit {
                // getValue throws when the map lacks "exception"; the tests expect that failure to
                // be kept in tracker and replied as a firebase_crashlytics error.
                Log.e("FirebaseCrashlytics", "Recorded error: " + (args as Map<String, *>).getValue("exception"))
            }.addOnCompleteListener(MultiCallbackHandler(result, 1))
        }
        // As in the crash channel, any other method name is ignored and gets no reply.
        MethodBridge(bridge, "firebase_messaging") { method, args, result ->
            if (method == "Messaging#subscribeToTopic") Tasks.forResult<Any?>(queue)
                    .onSuccessTask(MultiCallbackHandler((args as Map<*, *>)["topic"], 0)).addOnCompleteListener {
                        // A failed chain replies the firebase_messaging code with the exception's
                        // message and no details; a successful one replies a null result.
                        if (it.isSuccessful) result.succeed(null) else result.fail("firebase_messaging", it.exception?.message, null)
                    }
        }
        // A launch intent with a message id is a proxied notification.
        val message = intent.takeIf { it.hasExtra("google.message_id") }?.let(::CloudMessage)
        // message is null for an ordinary launch; forResult(null) still succeeds, so the handler
        // then receives null.
        Tasks.forResult(message).addOnSuccessListener(MultiCallbackHandler(messaging, 0))

        // Registered before the analytics dependency arrives, so it waits in pendingHandlers; the
        // tests expect it to end up in the receiver once one exists.
        analytics.registerBreadcrumbHandler { Log.d("FirebaseCrashlytics", "Breadcrumb: $it") }
        // whenAvailable comes first, so the handler waits in the list; provide then runs it at
        // once with a provider that returns the connector.
        DeferredDependency<Any?>().apply { whenAvailable(MultiCallbackHandler(analytics, 4)); provide { connector } }
        // Same order for rollouts; the tests expect rollouts.subscribed to be true once onCreate
        // returns.
        DeferredDependency<Any?>().apply { whenAvailable(MultiCallbackHandler(null, 5)); provide { rollouts } }

        // Random id and wall-clock time; the store separately stamps elapsed realtime, which is
        // what expiry uses.
        val session = SessionEvent(SessionEvent.EventType.SESSION_START, UUID.randomUUID().toString(), System.currentTimeMillis())
        // Stored under the "sessions" context, which makes that context active for the initializer
        // below.
        eventStore.persist("sessions", session, MultiCallbackHandler(null, 0))
        // The one event store fills the uploader's event, metrics and guard arguments and is also
        // the initializer's guard.
        WorkInitializer(eventStore, WorkScheduler(Uploader(eventStore, eventStore, eventStore)), eventStore).ensureContextsScheduled()
    }

    /**
     * Forwards every result; the delegate ignores request codes other than 2352 and 2353.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
            picker.onActivityResult(requestCode, resultCode, data)

    /**
     * The permissions array is dropped; the delegate needs only the request code and the grant
     * results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
            picker.onRequestPermissionsResult(requestCode, grantResults)
}
