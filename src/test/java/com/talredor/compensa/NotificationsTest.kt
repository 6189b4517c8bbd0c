/*
 * Robolectric tests of push notifications: the token the start URL carries, the behaviour without
 * Play services, how the messaging service routes a message by app state, and where the
 * notification screen's accept button leads. Messages and new tokens go through
 * CompFirebaseService, built by Robolectric with a messaging intent. The token is read back by
 * decrypting the start URL's app data. BaseActivity.appStatus is a shared static, so each test
 * sets it just before the step that reads it, and launch() resets it to INACTIVE.
 */
package com.talredor.compensa

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.screens.notifications.NotificationActivity
import com.talredor.compensa.presentation.utils.notifications.CompFirebaseService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** A device with Google Play services installed and up to date. */
@Implements(GoogleApiAvailability::class)
class PlayServicesPresent {
    @Implementation
    fun isGooglePlayServicesAvailable(context: Context): Int = ConnectionResult.SUCCESS
}

@RunWith(RobolectricTestRunner::class)
class NotificationsTest {

    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * The preferences file where the app reads and writes its push token, under SHARED_TOKEN.
     */
    private val tokens = application.getSharedPreferences("com.google.firebase.installations", 0)

    /**
     * Launches once, takes the single page URL loaded at start and destroys the activity, so each
     * call shows the token as it stood at that launch.
     */
    private fun startUrl(): String {
        val controller = launch()
        val url = controller.get().webView().pages().single()
        controller.pause().stop().destroy()
        return url
    }

    private fun deliver(action: String, vararg extras: Pair<String, String>) {
        val intent = Intent(action)
        extras.forEach { (key, value) -> intent.putExtra(key, value) }
        // Runs the service's start command with the intent, the way the system hands it a
        // messaging event or a new token.
        Robolectric.buildService(CompFirebaseService::class.java, intent).create().startCommand(0, 1)
    }

    @Test
    @Config(shadows = [PlayServicesPresent::class], instrumentedPackages = ["com.google.android.gms.common"])
    fun tokenIsFetchedStoredReusedAndReplacedByANewOne() {
        // On the first launch, launch() has emptied the in-memory token and none is stored yet, so
        // AppTk is empty. The token Firebase then returns is stored under SHARED_TOKEN.
        assertEquals("", appTokenOf(startUrl()))
        val fetched = FirebaseMessaging.getInstance().token.result
        assertEquals(fetched, tokens.getString(GlobalConstants.SHARED_TOKEN, ""))

        // A stored token is used as it is on the next launch.
        tokens.edit().putString(GlobalConstants.SHARED_TOKEN, "guardado").commit()
        assertEquals("guardado", appTokenOf(startUrl()))

        // A new-token event replaces the stored token, and the next launch carries the new one.
        deliver(FirebaseMessagingService.ACTION_NEW_TOKEN, FirebaseMessagingService.EXTRA_TOKEN to "nuevo")
        assertEquals("nuevo", appTokenOf(startUrl()))
    }

    @Test
    fun withoutPlayServicesTheirDialogAndToastShowAndTheStartPageStillLoads() {
        // Without the shadow, Play services are unavailable. A dialog and the
        // google_play_services_not_found toast show, AppTk stays empty, and the login page still
        // loads.
        val url = startUrl()
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != null)
        assertEquals(application.getString(R.string.google_play_services_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals("", appTokenOf(url))
        assertTrue(url.startsWith(GlobalConstants.PATH_LOGIN))
    }

    @Test
    fun messageInTheForegroundOpensTheNotificationScreen() {
        // With the app in the foreground, a message with titulo and mensaje starts
        // NotificationActivity directly with tipo 1, carrying both texts.
        BaseActivity.appStatus = AppState.ACTIVE
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "titulo" to "Nómina", "mensaje" to "Ya disponible")

        val intent = shadowOf(application).nextStartedActivity
        assertEquals(NotificationActivity::class.java.name, intent.component!!.className)
        assertEquals(1, intent.getIntExtra("tipo", 0))
        assertEquals("Nómina", intent.getStringExtra("titulo"))
        assertEquals("Ya disponible", intent.getStringExtra("mensaje"))
    }

    @Test
    fun messageInTheBackgroundShowsASystemNotificationForEachPayload() {
        BaseActivity.appStatus = AppState.BACKGROUND
        val notifications = shadowOf(application.getSystemService(NotificationManager::class.java))

        // In the background, the same payload becomes a system notification on CHANNEL_ID, and
        // tapping it opens NotificationActivity with the title extra.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT, "titulo" to "Nómina", "mensaje" to "Ya disponible")
        val notification = notifications.allNotifications.single()
        assertEquals(GlobalConstants.CHANNEL_ID, notification.channelId)
        assertEquals("Nómina", shadowOf(notification).contentTitle)
        assertEquals("Ya disponible", shadowOf(notification).contentText)
        assertEquals(R.drawable.icono_small_pascual, notification.smallIcon.resId)
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(NotificationActivity::class.java.name, tap.component!!.className)
        assertEquals("Nómina", tap.getStringExtra("titulo"))

        // A payload using the notification title and body keys also yields a notification.
        // single() proves it takes the first one's place rather than adding a second.
        deliver(FirebaseMessagingService.ACTION_MESSAGING_EVENT,
            "gcm.notification.title" to "Aviso", "gcm.notification.body" to "Texto")
        assertEquals("Aviso", shadowOf(notifications.allNotifications.single()).contentTitle)
        // Background messages start no activity.
        assertNull(shadowOf(application).nextStartedActivity)
    }

    /**
     * Builds NotificationActivity with the message extras, then sets the app state its accept
     * button reads. With tipo above 0 it presses the dialog's positive button; with tipo 0 it
     * expects no dialog.
     */
    private fun acceptNotification(status: AppState, tipo: Int = 1): NotificationActivity {
        val intent = Intent(application, NotificationActivity::class.java)
            .putExtra("tipo", tipo).putExtra("titulo", "Nómina").putExtra("mensaje", "Ya disponible")
        val activity = Robolectric.buildActivity(NotificationActivity::class.java, intent).setup().get()
        BaseActivity.appStatus = status
        if (tipo > 0) {
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals("Nómina", shadowOf(dialog).title)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        return activity
    }

    @Test
    fun notificationScreenAcceptGoesWhereTheAppIs() {
        // Foreground: accept only finishes the screen and starts nothing.
        assertTrue(acceptNotification(AppState.ACTIVE).isFinishing)
        assertNull(shadowOf(application).nextStartedActivity)

        // Background: accept brings CompWebActivity forward with exactly
        // FLAG_ACTIVITY_REORDER_TO_FRONT and finishes the screen.
        val background = acceptNotification(AppState.BACKGROUND)
        val front = shadowOf(background).nextStartedActivity
        assertEquals(CompWebActivity::class.java.name, front.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.flags)
        assertTrue(background.isFinishing)

        // Not running: accept starts an activity with the NEW_TASK and MULTIPLE_TASK flags.
        val closed = shadowOf(acceptNotification(AppState.INACTIVE)).nextStartedActivity
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_MULTIPLE_TASK, closed.flags)

        // With tipo 0 the screen finishes without showing a dialog, so the count of shown dialogs
        // does not change.
        val dialogs = ShadowAlertDialog.getShownDialogs().size
        assertTrue(acceptNotification(AppState.ACTIVE, tipo = 0).isFinishing)
        assertEquals(dialogs, ShadowAlertDialog.getShownDialogs().size)
    }
}
