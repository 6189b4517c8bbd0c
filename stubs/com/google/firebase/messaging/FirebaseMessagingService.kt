// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService, which no registry serves here.
// The push service starts it with an intent: MESSAGING_EVENT carries a message in its extras,
// NEW_TOKEN carries a new registration token.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Runs callbacks on the main thread; Firebase uses a background thread.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            when (intent.action) {
                ACTION_MESSAGING_EVENT -> onMessageReceived(RemoteMessage(extras))
                ACTION_NEW_TOKEN -> onNewToken(extras.getString(EXTRA_TOKEN) ?: "")
            }
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    open fun onNewToken(token: String) {}

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"
        const val ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN"
        const val EXTRA_TOKEN = "token"
    }
}
