package com.talredor.compensa

import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/**
 * Starts the app in its host, Robolectric, as the home screen would, and prints what the screen
 * then shows. Not one of the tests: `mvn -q test -Dtest=AppLauncher` runs it.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {

    @Test
    fun start() {
        // launch resets shared state and idles the main looper, so the dialog and toast read below
        // are the ones raised at start.
        val activity = launch().get()
        println("Web view loaded: " + (activity.webView().pages().lastOrNull() ?: "nothing"))
        // Only a dialog that is still showing is printed. One that was already dismissed is
        // skipped.
        ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
            val message = it.findViewById<TextView>(android.R.id.message)?.text
            println("Dialog: " + shadowOf(it).title + " - " + message)
        }
        ShadowToast.getTextOfLatestToast()?.let { println("Toast: $it") }
    }
}
