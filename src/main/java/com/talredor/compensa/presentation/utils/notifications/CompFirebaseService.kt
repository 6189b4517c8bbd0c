/*
 * Turns incoming Firebase Cloud Messaging messages into either an in-app screen or a status-bar
 * notification, and keeps the registration token current. onMessageReceived reads a title and body
 * from the data payload and, separately, from the notification payload, calling notify once for
 * each source present, so a message carrying both reaches the user twice. notify packs the text
 * into an intent for NotificationActivity and picks its path from BaseActivity.appStatus.
 * onNewToken writes the new token into CompNotificationManager's shared field as well as into
 * preferences.
 */
package com.talredor.compensa.presentation.utils.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.talredor.compensa.R
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.base.constants.IconManager
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.screens.notifications.NotificationActivity
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CompFirebaseService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        // Any non-empty data map triggers a notification; a missing title or message key becomes
        // an empty string rather than skipping it.
        if (remoteMessage.data.isNotEmpty()) {
            val title = remoteMessage.data[GlobalConstants.FIREBASE_TITLE] ?: ""
            val body = remoteMessage.data[GlobalConstants.FIREBASE_MESSAGE]
            notify(title, body ?: "")
        }
        // A notification payload with a body but no title is ignored here.
        if ((remoteMessage.notification?.title ?: "").isNotEmpty()) {
            val title = remoteMessage.notification?.title ?: ""
            val body = remoteMessage.notification?.body ?: ""
            notify(title, body)
        }
    }

    override fun onNewToken(token: String) {
        CompNotificationManager.token = token
        // Stored in the same preferences file and key that CompNotificationManager reads.
        getSharedPreferences("com.google.firebase.installations", MODE_PRIVATE).edit().putString(GlobalConstants.SHARED_TOKEN, token).apply()
    }

    private fun notify(title: String, message: String) {
        val intent = Intent(this, NotificationActivity::class.java)
        // Needed because the activity is started from a service context rather than from an
        // activity.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra(GlobalConstants.FIREBASE_TYPE, 1)
        intent.putExtra(GlobalConstants.FIREBASE_TITLE, title)
        intent.putExtra(GlobalConstants.FIREBASE_MESSAGE, message)
        //If the app is running, show the notification on a notification activity.
        //Else show the notification as a notification bar notification.
        if (BaseActivity.appStatus === AppState.ACTIVE) {
            startActivity(intent)
        }
        else {
            // Request code 0 with FLAG_ONE_SHOT gives a pending intent that can be sent only once.
            val pendingIntent =
                PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT)
            val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val notificationBuilder =
                NotificationCompat.Builder(this, GlobalConstants.CHANNEL_ID)
                    .setSmallIcon(IconManager.getSmallIconResource())
                    .setLargeIcon(BitmapFactory.decodeResource(resources, IconManager.getMainIconResource()))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent)
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Channels exist only from API 26; creating one whose id already exists does not add a
            // duplicate, so doing it on every notification is allowed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    GlobalConstants.CHANNEL_ID,
                    this.resources.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                )
                notificationManager.createNotificationChannel(channel)
            }
            // The fixed id 0 means each new notification replaces the one still shown rather than
            // stacking beside it.
            notificationManager.notify(0, notificationBuilder.build())
        }
    }
}
