// Stand-in for Firebase Cloud Messaging's RemoteMessage: a delivered message read from the
// intent extras, the gcm.notification.* keys forming its notification, the rest its data.
package com.google.firebase.messaging

import android.os.Bundle

class RemoteMessage(private val extras: Bundle) {

    /**
     * Unlike Firebase, keeps google.* and other gcm.* keys.
     */
    val data: Map<String, String>
        get() = extras.keySet().filter { !it.startsWith(NOTIFICATION_PREFIX) }
            .associateWith { extras.get(it).toString() }

    val notification: Notification?
        get() {
            val title = extras.getString(NOTIFICATION_PREFIX + "title")
            val body = extras.getString(NOTIFICATION_PREFIX + "body")
            return if (title == null && body == null) null else Notification(title, body)
        }

    class Notification(val title: String?, val body: String?)

    companion object {
        const val NOTIFICATION_PREFIX = "gcm.notification."
    }
}
