/*
 * Robolectric tests of what the main web view handles on its own. They cover which URLs stay in
 * the app and which go to an outside viewer, the scripts injected when pages finish, and the
 * JavaScript interface's credential and video calls. They also cover resume, menu, back and
 * recreate handling. Each test gets a fresh activity from launch() through the property
 * initializers and tears it down in close(). The client and the CompensaJS interface are taken
 * from the web view's shadow, so they are the objects the activity installed.
 */
package com.talredor.compensa

import android.content.Context
import android.content.Intent
import android.view.View
import android.webkit.WebView
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import com.talredor.compensa.presentation.screens.video.CompensaMediaPlayerActivity
import com.talredor.compensa.presentation.ui.webview.CompWebViewClient
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboMenuItem

@RunWith(RobolectricTestRunner::class)
class WebViewJobsTest {

    /**
     * JUnit creates a new instance for each test method, so these initializers launch a separate
     * activity for every test.
     */
    private val controller: ActivityController<CompWebActivity> = launch()
    private val activity = controller.get()
    private val webView = activity.webView()
    private val client = shadowOf(webView).webViewClient as CompWebViewClient
    private val page = shadowOf(webView).getJavascriptInterface("CompensaJS") as CompensaJavaScriptInterface
    private val portal = "https://www." + GlobalConstants.BASE_DOMAIN

    @After
    fun close() {
        controller.pause().stop().destroy()
    }

    /**
     * Calls shouldOverrideUrlLoading and checks the result against what was started: true must
     * come with an ACTION_VIEW intent for exactly that URL, and false with no such intent.
     */
    private fun opensOutside(url: String): Boolean {
        val handled = client.shouldOverrideUrlLoading(webView, Request(url))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(handled, intent?.action == Intent.ACTION_VIEW && intent.dataString == url)
        return handled
    }

    @Test
    fun navigationKeepsThePortalInTheAppAndSendsTheRestOutside() {
        // Portal pages stay in the web view, while a portal document path, other hosts and any URL
        // ending in OutAPP go out. The sign-in host stays in, but only when it is the host, not
        // when it appears in a query.
        assertFalse(opensOutside("$portal/Home/Index"))
        assertTrue(opensOutside("$portal/docs/nomina.pdf"))
        assertTrue(opensOutside("https://www.elsewhere.example/page"))
        assertFalse(opensOutside("https://login.microsoftonline.com/oauth"))
        assertTrue(opensOutside("https://fs.client-insurer.example.elsewhere.example/page"))
        assertTrue(opensOutside("https://www.elsewhere.example/page?next=live.com"))
        assertTrue(opensOutside("$portal/Home/Index?x=1&OutAPP"))

        // A request carrying OutAPP is also sent outside: the client returns an empty 204 response
        // and starts ACTION_VIEW. A plain portal request gets null, so the web view loads it
        // itself.
        val response = client.shouldInterceptRequest(webView, Request("$portal/doc?x=1&OutAPP"))!!
        assertEquals(204, response.statusCode)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        assertNull(client.shouldInterceptRequest(webView, Request("$portal/Home/Index")))

        // A link to the bare login path is handled by loading it with app=1 and the logo parameter
        // appended.
        assertTrue(client.shouldOverrideUrlLoading(webView, Request(GlobalConstants.PATH_LOGIN)))
        assertEquals(GlobalConstants.PATH_LOGIN + "?app=1&logo=74214291", webView.loadedUrls().last())

        // checkActivities(true) makes starting an intent with no matching activity throw; for an
        // unhandled scheme the call must still return true without throwing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(webView, Request("sinapp://abrir")))
    }

    @Test
    fun loginPageRemembersCredentialsThroughTheJavaScriptInterface() {
        val preferences = activity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
        val crypt = CryptManager(activity)
        // Clears the recorded URLs, finishes the page, and returns what onPageFinished loaded.
        fun scriptsOf(url: String): List<String> {
            webView.loadedUrls().clear()
            client.onPageFinished(webView, url)
            return webView.loadedUrls()
        }

        val firstLogin = scriptsOf(GlobalConstants.PATH_LOGIN)
        // On the login page three scripts run: the remember-credentials one (box unchecked at
        // first), the logout_responsive one and the openVideo hook. The loading bar is gone.
        assertEquals(3, firstLogin.size)
        assertTrue(firstLogin[0].contains("Recordar credenciales") && !firstLogin[0].contains("checked=\\\"checked\\\""))
        assertTrue(firstLogin[1].contains("logout_responsive") && firstLogin[2].contains("CompensaJS.openVideo"))
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loading_bar)!!.visibility)

        // Saving with remember 1 stores the user encrypted and sets the flag to true. The next
        // login script checks the box and fills both fields, escaping p'ss as p\'ss so the
        // JavaScript string stays closed.
        page.guardarCredenciales("ana", "p'ss", 1)
        assertEquals("ana", crypt.decrypt(preferences.getString(GlobalConstants.SHARED_USER, "")!!))
        assertTrue(preferences.getBoolean(GlobalConstants.SHARED_REMEMBER, false))
        val remembered = scriptsOf(GlobalConstants.PATH_LOGIN)[0]
        assertTrue(remembered, remembered.contains("checked=\"checked\""))
        assertTrue(remembered, remembered.contains("UserName').value = 'ana'; "))
        assertTrue(remembered, remembered.contains("Password').value = 'p\\'ss'; "))

        // Remember 0 keeps the user, stores an empty encrypted password and sets the flag to
        // false.
        page.guardarCredenciales("ana", "secreto", 0)
        assertEquals("ana", crypt.decrypt(preferences.getString(GlobalConstants.SHARED_USER, "")!!))
        assertEquals("", crypt.decrypt(preferences.getString(GlobalConstants.SHARED_SUSER, "")!!))
        assertFalse(preferences.getBoolean(GlobalConstants.SHARED_REMEMBER, true))

        // The second login call stores the password and turns remembering back on.
        page.logincuatrecasas("luis", "clave")
        assertEquals("clave", crypt.decrypt(preferences.getString(GlobalConstants.SHARED_SUSER, "")!!))
        assertTrue(preferences.getBoolean(GlobalConstants.SHARED_REMEMBER, false))

        // A page other than login gets one script fewer, without the credential one.
        assertEquals(2, scriptsOf("$portal/Home/Index").size)
    }

    @Test
    fun openVideoPlaysTheUrlFullScreenInItsOwnWebView() {
        // openVideo starts CompensaMediaPlayerActivity. Built from that intent, the player shows
        // only a web view that loads the URL with JavaScript on and the same interface added.
        page.openVideo("https://videos.example/comunicado.mp4")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(CompensaMediaPlayerActivity::class.java.name, intent.component!!.className)

        val player = Robolectric.buildActivity(CompensaMediaPlayerActivity::class.java, intent).setup().get()
        val video = shadowOf(player).contentView as WebView
        assertEquals("https://videos.example/comunicado.mp4", shadowOf(video).lastLoadedUrl)
        assertTrue(video.settings.javaScriptEnabled)
        assertTrue(shadowOf(video).getJavascriptInterface("CompensaJS") is CompensaJavaScriptInterface)
    }

    @Test
    fun resumeReloadsTheTimeRecordPageAndInjectsTheScriptElsewhere() {
        // Resuming on the time-record page reloads it. Elsewhere, resuming injects the
        // navigation_js_injection_on_resume script instead, so the reload count stays at 1.
        webView.loadUrl("$portal/RegistroHorario/Index")
        controller.pause().resume()
        assertEquals(1, shadowOf(webView).reloadInvocations)

        webView.loadUrl("$portal/Home/Index")
        controller.pause().resume()
        assertEquals(activity.getString(R.string.navigation_js_injection_on_resume), webView.loadedUrls().last())
        assertEquals(1, shadowOf(webView).reloadInvocations)
    }

    @Test
    fun menuOpensThePrivacyPolicyAndBackWalksTheHistoryThenCloses() {
        // The settings item loads the privacy policy page.
        assertTrue(activity.onOptionsItemSelected(RoboMenuItem(R.id.action_settings)))
        assertEquals("https://www.app.example/Public/PrivacyPolicy.html", webView.loadedUrls().last())

        // Back walks the history while the web view can go back, and finishes the activity once it
        // cannot.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun recreatedActivityRestoresAndReloadsItsHistory() {
        // On recreation the web view's history is restored and its current entry reloaded once,
        // and the login page is not loaded again.
        webView.loadUrl("$portal/Home/Index")
        shadowOf(webView).pushEntryToHistory("$portal/Home/Index")
        val recreated = controller.recreate().get()
        idle()
        val restored = recreated.webView()
        assertEquals("$portal/Home/Index", restored.copyBackForwardList().currentItem!!.url)
        assertEquals(1, shadowOf(restored).reloadInvocations)
        assertTrue(restored.loadedUrls().none { it.startsWith(GlobalConstants.PATH_LOGIN) })
    }
}
