/*
 * Robolectric tests of the first page load. With a network, the launch loads the login URL with
 * fixed parameters and an encrypted dataapp value. Without a network, a no-internet dialog blocks
 * loading until its retry button finds a connection.
 */
package com.talredor.compensa

import android.content.Context
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.os.Build
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val context: Context = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsTheLoginPageWithTheEncryptedAppData() {
        val activity = launch().get()

        val url = activity.webView().pages().single()
        // Everything up to dataapp is fixed; appDataOf decrypts the part that follows.
        val prefix = GlobalConstants.PATH_LOGIN + "?app=1&logo=74214291&dataapp="
        assertTrue(url, url.startsWith(prefix))
        val appData = appDataOf(url)
        // The device field is brand and model joined, with spaces turned into underscores. AppTk
        // is whatever CompNotificationManager holds when the check runs.
        val device = (Build.BRAND + Build.MODEL).replace(" ", "_")
        assertEquals("PP=1&PTk=2&AppTk=${CompNotificationManager.token}&PM=$device&AppV=1.4.1", appData)
    }

    @Test
    fun withoutNetworkTheNoInternetDialogShowsAndRetryChecksAgain() {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)!!
        val connectivity = shadowOf(connectivityManager)
        // The default network is kept so that retry can bring it back; a null active network makes
        // the activity see no connection and load nothing.
        val network = connectivityManager.activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)

        val activity = launch().get()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(context.getString(R.string.msg_no_internet_titulo), shadowOf(dialog).title)
        assertTrue(activity.webView().pages().isEmpty())

        connectivity.setActiveNetworkInfo(network)
        // Retry checks the network again and, now online, loads the login page exactly once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.webView().pages().single().startsWith(GlobalConstants.PATH_LOGIN))
    }
}
