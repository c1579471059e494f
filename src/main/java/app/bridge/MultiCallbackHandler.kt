/*
 * Routes many unrelated callbacks through one object. Each interface method casts target to the
 * type it expects, and execute, handle, handleMessage and onComplete also branch on kind to choose
 * the work. The branches cover event store maintenance, encoding session events to UTF-8 bytes,
 * wiring analytics listeners once a deferred provider resolves, answering channel messages for
 * Firebase core, the image picker and WebView objects, and turning task outcomes into result
 * callbacks. The interface through which the caller invokes the object decides which method runs,
 * so one kind value means different things in different methods. A target or message of the wrong
 * type fails with a ClassCastException at the cast.
 */
package app.bridge

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.HttpAuthHandler
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebStorage
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.android.datatransport.Transformer
import com.google.android.datatransport.runtime.synchronization.SynchronizationGuard
import com.google.android.gms.cloudmessaging.CloudMessage
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.SuccessContinuation
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import com.google.firebase.inject.Deferred
import com.google.firebase.inject.Provider
import com.google.firebase.messaging.FirebaseMessaging

import analytics.AnalyticsConnector
import analyticsevents.BlockingEventLogger
import analyticsevents.BreadcrumbReceiver
import analyticsevents.ConnectorEventLogger
import channel.MessageBridge
import channel.MethodBridge
import crashlytics.AnalyticsListener
import crashlytics.AnalyticsProxy
import errors.ErrorLists
import firebasecore.AppApiSetup
import firebasecore.CoreApiSetup
import firebasecore.CoreApis
import firebasecore.CorePlugin
import imagepicker.ImagePickerDelegate
import imagepicker.ImagePickerPlugin
import imagepicker.ImagePickerUtils
import imagepicker.Messages
import imagepicker.ResultReply

import io.flutter.plugins.firebase.core.FlutterFirebasePlugin

import logging.Logger
import mediacontract.VisualMediaPicker
import mediarequest.VisualMediaRequest
import platform.PlatformChannel
import remoteconfig.RolloutsInterop
import reporting.FailureTracker
import runnables.TargetTaskRunnable
import runnables.ValueTaskRunnable
import scheduling.Uploader
import scheduling.WorkInitializer
import sessions.SessionEvent
import sessions.SessionEvents
import storage.EventStore
import storage.MetricsStore

import java.io.IOException
import java.util.Arrays
import java.util.Objects
import java.util.concurrent.ScheduledFuture

import webviewflutter.AssetManagerApi
import webviewflutter.AssetManagerProxy
import webviewflutter.CookieManagerApi
import webviewflutter.CookieManagerProxy
import webviewflutter.CustomViewCallbackApi
import webviewflutter.CustomViewCallbackProxy
import webviewflutter.FlutterAssetManager
import webviewflutter.GeolocationCallbackApi
import webviewflutter.GeolocationCallbackProxy
import webviewflutter.HttpAuthHandlerApi
import webviewflutter.HttpAuthHandlerProxy
import webviewflutter.InstanceRegistry
import webviewflutter.JavaScriptChannel
import webviewflutter.JavaScriptChannelApi
import webviewflutter.JavaScriptChannelProxy
import webviewflutter.PermissionRequestApi
import webviewflutter.PermissionRequestProxy
import webviewflutter.ValueCallbackAdapter
import webviewflutter.ViewApi
import webviewflutter.ViewProxy
import webviewflutter.WebStorageApi
import webviewflutter.WebViewClientApi
import webviewflutter.WebViewClientProxy

/**
 * Shared callback object whose behaviour is selected by [kind]; [target] is the object
 * the selected variant works on.
 */
class MultiCallbackHandler(
        @JvmField val target: Any?,
        @JvmField val kind: Int) :
        OnCompleteListener<Any?>,
        SynchronizationGuard.CriticalSection<Any?>,
        Deferred.DeferredHandler<Any?>,
        Continuation<Any?, Task<Any?>>,
        OnFailureListener,
        SuccessContinuation<Any?, Any?>,
        Transformer<Any?, Any?>,
        OnSuccessListener<Any?>,
        MessageBridge.MessageHandler,
        PlatformChannel.Callback
{
    // Runs as a critical section. Kind 0 returns the result of cleanUp, kind 1 resets the
    // uploader's metrics and returns null, and kind 2 returns the loaded metrics. Any other kind,
    // such as 3, falls into the last branch, which casts target to WorkInitializer.
    override fun execute(): Any? {
        when(kind) {
            0 -> return (target as EventStore).cleanUp()
            1 -> {
                (target as Uploader).metricsStore.resetMetrics()
                return null
            }
            2 -> return (target as MetricsStore).loadMetrics()
            else -> {
                (target as WorkInitializer).apply {
                    // Each active context from the event store goes to the scheduler with 1 as the
                    // second argument; an empty result schedules nothing.
                    for (source in eventStore.loadActiveContexts()) {
                        scheduler.schedule(source, 1)
                    }
                }
                return null
            }
        }
    }

    // Ignores kind. The argument must be a SessionEvent, and null or any other type throws at the
    // cast. The event type name is logged at debug level, then the encoder's text output is
    // returned as UTF-8 bytes.
    override fun apply(session: Any?): Any? {
        val event = session as SessionEvent
        val encoded = SessionEvents.SESSION_EVENT_ENCODER.encode(event)
        Log.d("EventGDTLogger", "Session Event Type: " + event.eventType.name)
        return encoded.toByteArray(Charsets.UTF_8)
    }

    // Called with the provider once the deferred dependency is available. Kind 4 attaches an
    // analytics listener to the proxy held in target; every other kind registers a rollouts
    // subscriber on the provided object.
    override fun handle(provider: Provider<Any?>) {
        when(kind) {
            4 -> {
                val analyticsImpl = target as AnalyticsProxy
                val logger = Logger.defaultLogger
                logger.debug("AnalyticsConnector now available.")
                val connector = provider.get() as AnalyticsConnector
                val connectorLogger = ConnectorEventLogger(connector)
                val listener = AnalyticsListener()
                // Registration is first tried under the origin "clx", and "crash" is tried only
                // when that returns null. If both return null, the listener is not wired and a
                // warning is logged.
                var registration = connector.registerListener("clx", listener)
                if (registration == null) {
                    if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                        Log.d("FirebaseCrashlytics",
                                "Could not register AnalyticsConnectorListener with Crashlytics origin.", null)
                    }
                    registration = connector.registerListener("crash", listener)
                    if (registration != null) {
                        Log.w("FirebaseCrashlytics",
                                "A new version of the Google Analytics for Firebase SDK is now available. For improved performance and compatibility with Crashlytics, please update to the latest version.",
                                null)
                    }
                }
                if (registration != null) {
                    logger.debug("Registered Firebase Analytics listener.")
                    val receiver = BreadcrumbReceiver()
                    val eventLogger = BlockingEventLogger(connectorLogger)
                    // Holding the proxy's lock makes two things one step for any code that also
                    // synchronizes on the proxy: replaying pendingHandlers into the new receiver,
                    // and publishing the receiver and logger.
                    synchronized(analyticsImpl) {
                        for (handler in analyticsImpl.pendingHandlers) {
                            receiver.register(handler)
                        }
                        // Listener and proxy receive the same receiver and logger instances, so
                        // breadcrumbs and events from either side go through one pair.
                        listener.breadcrumbReceiver = receiver
                        listener.eventLogger = eventLogger
                        analyticsImpl.breadcrumbReceiver = receiver
                        analyticsImpl.eventLogger = eventLogger
                    }
                } else {
                    logger.warn("Could not register Firebase Analytics listener; a listener is already registered.", null)
                }
            }
            else -> {
                (provider.get() as RolloutsInterop).registerSubscriber()
                // The debug line is written only after registerSubscriber returns, and only when
                // the tag is loggable at debug level.
                if (Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)) {
                    Log.d("FirebaseCrashlytics", "Registering RemoteConfig Rollouts subscriber", null)
                }
            }
        }
    }

    // Ignores kind, and target must be a FirebaseMessaging. A null message does nothing. Otherwise
    // the proxied notification is logged from its intent before handleProxiedNotificationData
    // runs.
    override fun onSuccess(modelOrNull: Any?) {
        val firebaseMessaging = target as FirebaseMessaging
        val message = modelOrNull as CloudMessage?
        if (message != null) {
            MessagingAnalytics.logProxiedNotification(message.intent)
            firebaseMessaging.handleProxiedNotificationData()
        }
    }

    // Each kind casts message and target to its own types. A mismatch throws before any reply is sent.
    override fun handleMessage(message: Any?, reply: MessageBridge.Reply) {
        when(kind) {
            // Takes the first list element as a nullable String and runs the work on the shared
            // cached thread pool with that input. completeWith forwards the TaskCompletionSource's
            // outcome to the reply, so this branch returns before the task finishes.
            11 -> {
                val api = target as CoreApis.AppApi
                val wrapped = ArrayList<Any?>()
                // Only index 0 is read; a non-list message or an empty list throws before any task
                // starts.
                val input = (message as ArrayList<*>)[0] as String?
                val wrappedResult = AppApiSetup.Callback(wrapped, reply)
                val plugin = api as CorePlugin
                val source = TaskCompletionSource<Any?>()
                FlutterFirebasePlugin.cachedThreadPool.execute(ValueTaskRunnable(input, source, 17))
                plugin.completeWith(source, wrappedResult)
                return
            }
            12 -> {
                val api = target as CoreApis.CoreApi
                val wrapped = ArrayList<Any?>()
                val wrappedResult = CoreApiSetup.Callback(wrapped, reply)
                val plugin = api as CorePlugin
                val source = TaskCompletionSource<Any?>()
                // Same pattern as kind 11, but the runnable gets the plugin itself and the message
                // content is never read.
                FlutterFirebasePlugin.cachedThreadPool.execute(TargetTaskRunnable(plugin, source, 10))
                plugin.completeWith(source, wrappedResult)
                return
            }
            14 -> {
                val api = target as Messages.ImagePickerApi
                val wrapped = ArrayList<Any?>()
                val args = message as ArrayList<*>

                // The three arguments are read by position 0 to 2, and each may be null at the
                // cast.
                val pickerArg = args[0] as Messages.SourceSpecification?
                val selectionOptionsArg = args[1] as Messages.SelectionOptions?
                val optionsArg = args[2] as Messages.GeneralOptions?

                val wrappedResult = ResultReply(wrapped, reply)

                // A null delegate skips all argument checks and is answered with the no_activity
                // error at the end of this branch.
                val delegate = (api as ImagePickerPlugin).currentDelegate()
                val error: RuntimeException
                if (delegate == null) {
                    error = Messages.ApiError("no_activity", "image_picker plugin requires a foreground activity.")
                } else {
                    // pickerArg and optionsArg are required from here on; a null one throws
                    // NullPointerException before any reply. A camera ordinal of 1 sets
                    // cameraDevice to 2, any other ordinal such as 0 sets it to 1, and a null
                    // camera leaves the field unchanged.
                    val camera = pickerArg!!.camera
                    if (camera != null) {
                        delegate.cameraDevice = if (camera.ordinal != 1) 1 else 2
                    }
                    // For a single selection the source ordinal decides the path: 0 takes the
                    // camera path below, 1 takes the video picker path, and any other ordinal
                    // returns here. When allowMultiple is true both paths are skipped and the
                    // reply gets the not-implemented error.
                    if (!optionsArg!!.allowMultiple) {
                        val sourceOrdinal = pickerArg.sourceType.ordinal
                        if (sourceOrdinal != 0) {
                            if (sourceOrdinal != 1) {
                                return
                            }
                            val doesSupportPhotoMedia: Boolean = optionsArg.usePhotoPicker
                            // When startPendingCall returns false, another call is already
                            // pending, and failAlreadyActive answers this reply instead of
                            // starting a second picker.
                            if (!delegate.startPendingCall(null, selectionOptionsArg, wrappedResult)) {
                                delegate.failAlreadyActive(wrappedResult)
                                return
                            }
                            val pickVisualIntent: Intent
                            if (doesSupportPhotoMedia) {
                                val picker = VisualMediaPicker()
                                val activity = delegate.activity
                                val filter = VisualMediaPicker.MediaFilter.videoOnly
                                val request = VisualMediaRequest()
                                request.mediaType = filter
                                pickVisualIntent = picker.createIntent(activity, request)
                            } else {
                                pickVisualIntent = Intent("android.intent.action.GET_CONTENT")
                                pickVisualIntent.type = "video/*"
                            }
                            delegate.activity.startActivityForResult(pickVisualIntent, 2352)
                            return
                        }
                        // Same single-pending-call guard as the video path. It runs before the
                        // permission check, so a call waiting on the camera permission stays
                        // registered as pending.
                        if (!delegate.startPendingCall(null, selectionOptionsArg, wrappedResult)) {
                            delegate.failAlreadyActive(wrappedResult)
                            return
                        }
                        // Ask for the camera permission first when it is needed but not yet granted.
                        val permissionManager = delegate.permissionManager
                        // The permission is requested only when a manager exists, the activity
                        // needs the camera permission, and it is not granted.
                        if ((permissionManager != null &&
                                        ImagePickerUtils.needsCameraPermission(
                                                (permissionManager as ImagePickerDelegate.ActivityPermissionManager).activity)) &&
                                ContextCompat.checkSelfPermission(
                                        (delegate.permissionManager as ImagePickerDelegate.ActivityPermissionManager).activity,
                                        "android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
                            // After asking for the permission with request code 2355, the branch
                            // returns without launching the camera or replying, and the pending
                            // call started above stays in place.
                            ActivityCompat.requestPermissions(
                                    (delegate.permissionManager as ImagePickerDelegate.ActivityPermissionManager).activity,
                                    arrayOf("android.permission.CAMERA"),
                                    2355)
                            return
                        }
                        // Reached when there is no permission manager, the camera permission is
                        // not needed, or it is already granted.
                        delegate.launchCameraCapture()
                        return
                    }
                    error = RuntimeException("Multi-video selection is not implemented")
                }
                // Both failure cases reach the caller through the reply's error path rather than
                // being thrown.
                wrappedResult.error(error)
                return
            }
            16 -> {
                val instanceManager = target as InstanceRegistry
                val wrapped = try {
                    // Empties the four registry collections in turn. Success replies with a
                    // one-element list holding null. Any throwable, even one raised after some
                    // collections were cleared, is wrapped by ErrorLists and sent instead.
                    instanceManager.identifiers.clear()
                    instanceManager.weakInstances.clear()
                    instanceManager.strongInstances.clear()
                    instanceManager.pendingReferences.clear()
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            17 -> {
                val api = target as CookieManagerApi
                // The first element must be a CookieManager. No reply is sent here:
                // removeAllCookies finishes asynchronously, and the adapter passes its outcome to
                // RemoveCookiesCallback, which owns the reply. The proxy cast here sits outside
                // any try, so its failure throws out of handleMessage instead of becoming an error
                // reply.
                val cookieManagerArg = (message as List<Any?>)[0] as CookieManager
                val callback = CookieManagerApi.Setup.RemoveCookiesCallback(reply)
                Objects.requireNonNull(api as CookieManagerProxy)
                cookieManagerArg.removeAllCookies(ValueCallbackAdapter(callback, 0))
                return
            }
            18 -> {
                val api = target as CustomViewCallbackApi
                val customViewArg = (message as List<Any?>)[0] as WebChromeClient.CustomViewCallback
                val wrapped = try {
                    Objects.requireNonNull(api as CustomViewCallbackProxy)
                    // Hiding the custom view is the only action; the reply is a list holding null
                    // or the wrapped error.
                    customViewArg.onCustomViewHidden()
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            19 -> {
                val api = target as AssetManagerApi
                val args = message as List<Any?>
                val assetsArg = args[0] as FlutterAssetManager
                val firstLevelSubdirArg = args[1] as String
                val wrapped = try {
                    Objects.requireNonNull(api as AssetManagerProxy)
                    val names = try {
                        // A null listing becomes an empty list, so the reply is a list holding one
                        // empty list. An IOException is rethrown as a RuntimeException carrying
                        // only its message, then caught by the outer handler, so the caller gets
                        // an error list rather than an exception.
                        val entries = assetsArg.assetManager.list(firstLevelSubdirArg)
                        if (entries == null) ArrayList<String>() else Arrays.asList(*entries)
                    } catch (e: IOException) {
                        throw RuntimeException(e.message)
                    }
                    listOf(names)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            20 -> {
                val api = target as GeolocationCallbackApi
                val args = message as List<Any?>
                val callbackArg = args[0] as GeolocationPermissions.Callback
                val originArg = args[1] as String
                val allowArg = args[2] as Boolean
                val retainArg = args[3] as Boolean
                val wrapped = try {
                    Objects.requireNonNull(api as GeolocationCallbackProxy)
                    // Passes origin, allow and retain unchanged to the platform geolocation
                    // callback. The four arguments are cast before the try, so a wrong type throws
                    // instead of replying.
                    callbackArg.invoke(originArg, allowArg, retainArg)
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            21 -> {
                val api = target as HttpAuthHandlerApi
                val handlerArg = (message as List<Any?>)[0] as HttpAuthHandler
                val wrapped = try {
                    Objects.requireNonNull(api as HttpAuthHandlerProxy)
                    // Cancels the HTTP authentication request; the reply is a list holding null on
                    // success.
                    handlerArg.cancel()
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            22 -> {
                val api = target as JavaScriptChannelApi
                val args = message as List<Any?>
                val identifierArg = args[0] as Long
                val channelNameArg = args[1] as String
                val wrapped = try {
                    // The new channel gets the proxy as its api and is stored in the registrar's
                    // instance manager under the identifier from the message.
                    val instanceManager = (api as JavaScriptChannelProxy).registrar.instanceManager
                    instanceManager.addInstance(JavaScriptChannel(channelNameArg, api), identifierArg)
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            23 -> {
                val api = target as PermissionRequestApi
                val requestArg = (message as List<Any?>)[0] as PermissionRequest
                val wrapped = try {
                    Objects.requireNonNull(api as PermissionRequestProxy)
                    // Denies the whole permission request; this branch grants no resources.
                    requestArg.deny()
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            24 -> {
                val api = target as ViewApi
                val args = message as List<Any?>
                val instanceArg = args[0] as View
                val xArg = args[1] as Long
                val yArg = args[2] as Long
                val wrapped = try {
                    Objects.requireNonNull(api as ViewProxy)
                    // toInt keeps only the low 32 bits of each Long, so 4294967306 scrolls by 10;
                    // values beyond the Int range wrap rather than clamp.
                    instanceArg.scrollBy(xArg.toInt(), yArg.toInt())
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            25 -> {
                val api = target as WebStorageApi
                val identifierArg = (message as List<Any?>)[0] as Long
                val wrapped = try {
                    // Registers the process-wide WebStorage singleton under the given identifier.
                    // A second identifier would register the same object again, with the outcome
                    // left to the instance manager.
                    api.registrar.instanceManager.addInstance(WebStorage.getInstance(), identifierArg)
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
            else -> {
                // Any kind not listed above, including 13, 15 and any out-of-range value, lands
                // here and treats target as a WebViewClientApi.
                val api = target as WebViewClientApi
                val args = message as List<Any?>
                val webViewClientArg = args[0] as WebViewClient
                val returnValueArg = args[1] as Boolean
                val wrapped = try {
                    val client: WebViewClientApi = api as WebViewClientProxy
                    Objects.requireNonNull(client)
                    // A compat client accepts the value directly. Any other client must be a
                    // platform client with sdkIsAtLeast(N) true; otherwise IllegalStateException
                    // is thrown and sent back as an error reply. For example, a platform client on
                    // API 23 gets the error.
                    if (webViewClientArg is WebViewClientProxy.CompatWebViewClient) {
                        webViewClientArg.returnValueForShouldOverrideUrlLoading = returnValueArg
                    } else {
                        if (!client.registrar.sdkIsAtLeast(Build.VERSION_CODES.N) ||
                                webViewClientArg !is WebViewClientProxy.PlatformWebViewClient) {
                            throw IllegalStateException(
                                    "This WebViewClient doesn't support setting the returnValueForShouldOverrideUrlLoading.")
                        }
                        webViewClientArg.returnValueForShouldOverrideUrlLoading = returnValueArg
                    }
                    listOf(null)
                } catch (error: Throwable) {
                    ErrorLists.wrapError(error)
                }
                reply.reply(wrapped)
                return
            }
        }
    }

    // Ignores kind. Target is the topic and may be null, and the argument must be an
    // OperationQueue. The operation is enqueued before startSyncIfNeeded is called, and the
    // returned task is the one from enqueue.
    override fun then(event: Any?): Task<Any?> {
        val topic = target as String?
        val queue = event as OperationQueue
        val task = queue.enqueue(PendingOperation("S", topic))
        queue.startSyncIfNeeded()
        return task
    }

    // Kind 0 cancels the scheduled future once the task completes, whatever its outcome, and does
    // not interrupt it if it is already running. Every other kind reports to the result callback.
    override fun onComplete(task: Task<Any?>) {
        when(kind) {
            0 -> (target as ScheduledFuture<*>).cancel(false)
            else -> {
                val result = target as MethodBridge.ResultCallback
                if (task.isSuccessful) {
                    result.succeed(task.result)
                } else {
                    val e = task.exception
                    // A failed task with a null exception reports "An unknown error occurred". A
                    // non-null exception passes its message, which may itself be null.
                    result.fail(
                            "firebase_crashlytics",
                            if (e != null) e.message else "An unknown error occurred",
                            null)
                }
            }
        }
    }

    // Runs the runnable whether the previous task succeeded, failed or was cancelled, and never
    // reads its result. It then returns an already-completed task whose result is null.
    override fun then(task: Task<Any?>): Task<Any?> {
        (target as Runnable).run()
        return Tasks.forResult(null)
    }

    // Ignores kind and passes target, which may be null, together with the exception to
    // recordFailure.
    override fun onFailure(e: Exception) {
        FailureTracker.recordFailure(target as FailureTracker?, e)
    }
}
