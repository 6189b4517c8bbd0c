package com.talredor.compensa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.security.KeyChain
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.main.model.AppState
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import java.net.URLDecoder
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.cert.X509Certificate
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/** Starts the app as the home screen does, with what a fresh process would hold. */
fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)):
        ActivityController<CompWebActivity> {
    // Koin is stopped so the app can start it again on this launch.
    stopKoin()
    // Static values outlive activities within one test run, so they are reset to what a new
    // process holds.
    CompNotificationManager.token = ""
    BaseActivity.appStatus = AppState.INACTIVE
    val controller = Robolectric.buildActivity(CompWebActivity::class.java, intent).setup()
    // Runs the posted work, so the start-up dialogs and loads have already happened when this
    // returns.
    idle()
    return controller
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun CompWebActivity.webView(): WebView = findViewById(R.id.main_web_view)!!

/** Robolectric's web view keeps only the last URL: this one keeps every URL it is asked to load. */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    val urls = mutableListOf<String>()

    @Implementation
    public override fun loadUrl(url: String) {
        urls += url
        super.loadUrl(url)
    }
}

/** The phone's web engine hands a picker's result to the page as its files; Robolectric has none. */
@Implements(WebChromeClient.FileChooserParams::class)
class FileChooserResults {
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** The phone's KeyChain gives a chosen certificate's chain and key, and refuses the main thread. */
@Implements(KeyChain::class)
class PhoneKeyChain {
    companion object {
        private val key = KeyPairGenerator.getInstance("EC").generateKeyPair().private

        /**
         * Mirrors KeyChain's rule. A call on the main thread fails the test instead of passing
         * unnoticed.
         */
        private fun offMainThread() =
            check(Looper.myLooper() != Looper.getMainLooper()) { "calling this from your main thread can lead to deadlock" }

        @JvmStatic
        @Implementation
        fun getCertificateChain(context: Context, alias: String): Array<X509Certificate> {
            offMainThread()
            // An empty chain is enough for the app to accept the certificate in these tests.
            return arrayOf()
        }

        @JvmStatic
        @Implementation
        fun getPrivateKey(context: Context, alias: String): PrivateKey {
            offMainThread()
            return key
        }
    }
}

/** Every URL the web view was asked to load, the scripts included, oldest first. */
fun WebView.loadedUrls(): MutableList<String> = Shadow.extract<RecordingWebView>(this).urls

/**
 * Injected scripts arrive as javascript: URLs. This keeps only the real navigations.
 */
fun WebView.pages(): List<String> = loadedUrls().filter { !it.startsWith("javascript:") }

/** The app data of a start URL, decrypted, and the AppTk it carries. */
fun appDataOf(url: String): String {
    // Everything after &dataapp= is taken, so dataapp must be the last parameter.
    val dataapp = URLDecoder.decode(url.substringAfter("&dataapp="), "UTF-8")
    return CryptManager(RuntimeEnvironment.getApplication()).decrypt(dataapp)
}

/**
 * For example, "PP=1&AppTk=abc&PM=x" gives "abc". A token that is last or empty works too.
 */
fun appTokenOf(url: String) = appDataOf(url).substringAfter("AppTk=").substringBefore("&")

/**
 * A main-frame GET with a user gesture and no headers, as a tapped link would give.
 */
class Request(private val url: String) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}
