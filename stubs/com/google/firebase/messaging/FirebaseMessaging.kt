// Plain stand-in for the Firebase messaging client, whose servers can't be had here.
package com.google.firebase.messaging

class FirebaseMessaging {
    @JvmField var acknowledged = 0

    // Acknowledges a proxied notification.
    fun handleProxiedNotificationData() {
        acknowledged++
    }
}
