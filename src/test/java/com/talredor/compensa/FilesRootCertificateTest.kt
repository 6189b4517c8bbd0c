/*
 * Robolectric tests of the main screen's downloads, file uploads, root check, crash relaunch and
 * client-certificate loading. Each test starts the app through launch() and drives the listeners,
 * clients and dialogs the activity installed on its web view. It then reads the outcome from
 * Robolectric's shadows: toasts, dialogs, started activities and download requests. Build fields
 * are changed by reflection inside try/finally, so a failing assertion cannot carry a changed SDK
 * level or build tag into later tests. The main looper is idled after clicks and results so that
 * posted work has run before anything is checked.
 */
package com.talredor.compensa

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.ui.webview.CompDownloadListener
import com.talredor.compensa.presentation.ui.webview.CompWebChromeClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class FilesRootCertificateTest {

    private val application: Application = RuntimeEnvironment.getApplication()
    /**
     * The portal origin that the session cookie is set for and that the download URL is built
     * under.
     */
    private val portal = "https://www." + GlobalConstants.BASE_DOMAIN

    @Test
    fun downloadIsEnqueuedWithTheCookieAndAsksForStorageOnlyBeforeAndroid13() {
        val activity = launch().get()
        val listener = shadowOf(activity.webView()).downloadListener as CompDownloadListener
        val url = "$portal/Documentos/nomina.pdf"
        // The cookie stored for the portal must come back as the enqueued request's Cookie header,
        // which is checked at the end.
        CookieManager.getInstance().setCookie(portal, "sesion=abc")

        shadowOf(application).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val sdk = Build.VERSION.SDK_INT
        // Runs the first call as Android 12 (S), where WRITE_EXTERNAL_STORAGE is still required;
        // the real value is restored right after the call.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S)
        try {
            listener.onDownloadStart(url, "agent", "attachment; filename=nomina.pdf", "application/pdf", 10)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        // With the permission denied, the listener shows the permission toast, asks the activity
        // for the permission and enqueues nothing, so the request count stays 0.
        assertEquals(application.getString(R.string.download_file_permissions), ShadowToast.getTextOfLatestToast())
        assertTrue(Manifest.permission.WRITE_EXTERNAL_STORAGE in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        val downloads = shadowOf(application.getSystemService(DownloadManager::class.java))
        assertEquals(0, downloads.requestCount)

        // Android 13 and later never grant the permission, and the download doesn't need it there
        listener.onDownloadStart(url, "agent", "attachment; filename=nomina.pdf", "application/pdf", 10)
        // Back on the default SDK level the permission is not needed, so the same call enqueues a
        // request; the newest one is at index requestCount - 1.
        assertEquals(application.getString(R.string.downloading_file), ShadowToast.getTextOfLatestToast())
        val request = shadowOf(downloads.getRequest(downloads.requestCount - 1L))
        assertEquals(Uri.parse(url), request.uri)
        assertEquals("sesion=abc", request.requestHeaders.single { it.first == "Cookie" }.second)
        // The saved file's name comes from the content disposition's filename, here nomina.pdf.
        assertEquals("nomina.pdf", request.destination.lastPathSegment)
    }

    /**
     * Records every value handed back to the page, keeping a null answer as null, so tests can
     * check the page was answered exactly once and with what.
     */
    private class PageCallback : ValueCallback<Array<Uri?>?> {
        val answers = mutableListOf<List<Uri?>?>()
        override fun onReceiveValue(value: Array<Uri?>?) {
            answers += value?.toList()
        }
    }

    /**
     * Opens the file chooser through the chrome client and then either cancels its options dialog
     * (option null) or clicks an item; in the tests below 0 is the camera and 1 is the images.
     */
    private fun chooseFile(activity: CompWebActivity, option: Int?): PageCallback {
        val callback = PageCallback()
        val chrome = shadowOf(activity.webView()).webChromeClient as CompWebChromeClient
        // Null params are passed, and the client must still return true to claim the request.
        assertTrue(chrome.onShowFileChooser(activity.webView(), callback, null))
        val options = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(activity.getString(R.string.download_chose_image), shadowOf(options).title)
        if (option == null) options.cancel() else shadowOf(options).clickOnItem(option)
        idle()
        return callback
    }

    @Test
    fun uploadAnswersThePageOnceFromImagesCameraOrCancel() {
        val activity = launch().get()
        val picture = Uri.parse("content://media/external/images/1")

        val images = chooseFile(activity, 1)
        val chooser = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GlobalConstants.INPUT_FILE_REQUEST_CODE, chooser.requestCode)
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The same result is delivered twice, yet the page must receive it only once, so answers
        // holds a single entry.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picture))
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(listOf(listOf(picture)), images.answers)

        // Cancelling the options dialog answers the page once with null.
        assertEquals(listOf(null), chooseFile(activity, null).answers)

        // With no camera, the camera option answers null and shows the camera_not_found toast
        // instead of starting a capture.
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        assertEquals(listOf(null), chooseFile(activity, 0).answers)
        assertEquals(activity.getString(R.string.camera_not_found), ShadowToast.getTextOfLatestToast())

        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        val camera = chooseFile(activity, 0)
        val capture = shadowOf(activity).nextStartedActivityForResult
        // A capture goes out under TAKE_PICTURE rather than INPUT_FILE_REQUEST_CODE, and its
        // result still reaches the same page callback.
        assertEquals(GlobalConstants.TAKE_PICTURE, capture.requestCode)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.action)
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, Intent().setData(picture))
        assertEquals(listOf(listOf(picture)), camera.answers)
    }

    @Test
    fun rootedDeviceHidesTheWebViewAndItsDialogClosesTheApp() {
        // A first launch on the default build tags sets the baseline: the web view is visible and
        // no root dialog is shown. It is torn down before the rooted launch.
        val clean = launch()
        assertEquals(View.VISIBLE, clean.get().webView().visibility)
        assertTrue(ShadowAlertDialog.getShownDialogs().none { shadowOf(it).title == clean.get().getString(R.string.root_dialog_title) })
        clean.pause().stop().destroy()

        val tags = Build.TAGS
        // A TAGS value containing test-keys is what makes this launch count as rooted; the
        // original value is restored in finally.
        ReflectionHelpers.setStaticField(Build::class.java, "TAGS", "release-keys,test-keys")
        try {
            val activity = launch().get()
            assertEquals(View.INVISIBLE, activity.webView().visibility)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            assertEquals(activity.getString(R.string.root_dialog_title), shadowOf(dialog).title)
            // The root dialog's positive button finishes the activity, and idle() runs any posted
            // work before the check.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
            assertTrue(activity.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "TAGS", tags)
        }
    }

    @Test
    fun crashRelaunchShowsItsDialogAndItsButtonClosesIt() {
        // The crash, titulo and mensaje extras make the activity show an error dialog titled with
        // titulo; single() fails unless exactly one such dialog was shown.
        val intent = Intent(application, CompWebActivity::class.java)
            .putExtra("crash", 1).putExtra("titulo", "Error").putExtra("mensaje", "La app se cerró")
        val activity = launch(intent).get()
        val dialog = ShadowAlertDialog.getShownDialogs().filterIsInstance<AlertDialog>().single { shadowOf(it).title == "Error" }
        assertTrue(dialog.isShowing)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertFalse(dialog.isShowing)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun clientCertificateAliasComesFromStorageOrThePickerAndThePageLoads() {
        // Covers the three ways an alias is obtained: read encrypted from preferences, chosen in
        // the system picker through alias(), or not given at all (null).
        val activity = launch().get()
        val preferences = activity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
        val crypt = CryptManager(activity)
        fun pages() = activity.webView().pages().size
        fun certificateTaken(): Boolean {
            // The private key arrives asynchronously, so this polls up to 200 times, 10 ms apart
            // (about 2 s in all), and returns false if the key never arrives.
            repeat(200) { if (activity.certificadoUsuarioPrivateKey != null) return true; Thread.sleep(10) }
            return false
        }

        // A stored alias has to be encrypted with CryptManager. With one present, no picker starts
        // and exactly one page load follows.
        preferences.edit().putString("user_certificate_alias", crypt.encrypt("mi-certificado")).commit()
        var before = pages()
        activity.cargarCertificadoUsuario()
        assertEquals("mi-certificado", activity.certificadoUsuarioAlias)
        assertTrue(certificateTaken())
        assertNotNull(activity.certificadoUsuarioCadena)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(before + 1, pages())

        preferences.edit().clear().commit()
        // Clearing both the preferences and the in-memory alias forces the picker: the KeyChain
        // chooser action starts, and no page loads until an alias comes back.
        activity.certificadoUsuarioAlias = null
        before = pages()
        activity.cargarCertificadoUsuario()
        assertEquals("com.android.keychain.CHOOSER", shadowOf(activity).nextStartedActivity.action)
        assertEquals(before, pages())
        // The key is reset so that certificateTaken() shows alias() fetched it again.
        activity.certificadoUsuarioPrivateKey = null
        activity.alias("elegido")
        idle()
        // alias() stores the chosen alias encrypted, under the same key the first case read it
        // from.
        assertEquals("elegido", crypt.decrypt(preferences.getString("user_certificate_alias", "")!!))
        assertTrue(certificateTaken())
        assertEquals(before + 1, pages())

        preferences.edit().clear().commit()
        // A null alias stores nothing but still loads one page, so before + 2 counts the chosen
        // case and this one.
        activity.alias(null)
        idle()
        assertFalse(preferences.contains("user_certificate_alias"))
        assertEquals(before + 2, pages())
    }
}
