// Stand-in for the Flutter Firebase core plugin's shared pool, which no reachable registry serves.
package io.flutter.plugins.firebase.core

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object FlutterFirebasePlugin {
    @JvmField val cachedThreadPool: ExecutorService = Executors.newCachedThreadPool()
}
