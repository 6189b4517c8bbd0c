/*
 * Decides how the WebView handles each URL and runs script in each page after it loads. Resource
 * requests whose URL contains "&OutAPP" go to an external app, and the WebView gets an empty 204
 * response for them. Link navigations are handled in one of three ways: login URLs are rewritten,
 * hosts belonging to the app and listed in-app hosts load in the WebView, and everything else goes
 * to an ACTION_VIEW intent. Once a page finishes, script adds a remember-credentials checkbox to
 * the login form and refills saved credentials, decrypting them through CryptManager from the same
 * shared preferences the JavaScript bridge writes. The navigator is told about the load only after
 * these scripts have been queued.
 */
package com.talredor.compensa.presentation.ui.webview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.talredor.compensa.BuildConfig
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.main.CompWebActivity
import java.io.ByteArrayInputStream
import java.util.Locale

class CompWebViewClient(
    private val navigator: CompWebViewNavigation,
    private val activity: CompWebActivity,
    private val cryptManager: CryptManager
) : WebViewClient() {

    fun postLog(msg: String){
        Log.d("COMPENSA", msg)
    }

    /**
     * Returning null lets the WebView fetch the resource itself, and any non-null response
     * replaces the network load.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        if(view == null) return null
        if(request == null) return null
        if(request.url == null) return null
        val url = request.url.toString()
        // The WebView does not load an "&OutAPP" URL: the first app that handles ACTION_VIEW opens
        // it, and the page receives an empty body with status 204.
        if (url.contains("&OutAPP")) {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            view.context.startActivity(intent)
            val rp = WebResourceResponse("text/html", "utf-8", ByteArrayInputStream(ByteArray(0)))
            rp.setStatusCodeAndReasonPhrase(204, "No Content")
            return rp
        }
        return null
    }

    /**
     * The request-based callback goes through the string-based logic, so both kinds of callback
     * follow one set of rules. Returning true means the WebView does not load the URL itself.
     */
    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        val url = request.url.toString()
        return shouldOverrideUrlLoadingDeprecated(view, url)
    }

    /**
     * The checks run in order: login rewrite, hosts belonging to the app, listed in-app hosts,
     * then external intent. Example: a URL on a subdomain of BASE_DOMAIN that ends in ".pdf"
     * passes the host check but skips the in-app return, so it ends up in an external viewer.
     */
    private fun shouldOverrideUrlLoadingDeprecated(view: WebView, url: String): Boolean {
        //URLs que se abren fuera de la app
        var isExcepcion = false
        // Entries are plain substring matches, so an entry also matches when it appears only in
        // the path or query string.
        for (exception in GlobalConstants.EXCEPTIONS_URL_OUT) {
            if (url.contains(exception)) {
                isExcepcion = true
                break
            }
        }

        // Check element to navigate
        if (url.startsWith(GlobalConstants.loginPath) && !url.endsWith("logo=" + BuildConfig.LOGO_HOME) && !isExcepcion) {
            // The rewritten URL itself ends with the logo parameter, so the reload passes this
            // check and is not rewritten again.
            view.loadUrl(GlobalConstants.loginPath + "?app=1&logo=" + BuildConfig.LOGO_HOME)
            return true
        }

        //Dominios propios a cargar en app (salvo Pdf)
        if (Uri.parse(url).host != null) {
            // Lowercasing with Locale.ROOT keeps host matching the same on every device locale.
            val host = Uri.parse(url).host!!.lowercase(Locale.ROOT)
            // isHostOf matches only the exact domain or its subdomains. For the domain
            // "a.example", "x.a.example" matches and "xa.example" does not. The "sts.", "saml."
            // and "okta" checks are looser substring tests anywhere in the host.
            if (isHostOf(host, GlobalConstants.BASE_DOMAIN) ||
                host.contains("sts.") ||
                host.contains("saml.") ||
                isHostOf(host, "fs.client-insurer.example") ||
                isHostOf(host, "portal-site-test.example") ||
                isHostOf(host, "rewards.partner-site.example") ||
                host.contains("okta")
            ) {

                // Returning false keeps the page in the WebView. PDFs and URLs that matched
                // EXCEPTIONS_URL_OUT fall through to the later checks.
                if (!url.lowercase(Locale.ROOT).endsWith(".pdf") && !isExcepcion) {
                    return false
                }
            }
        }

        // Opciones a cargar en app (solo por excepciones)
        if (!isExcepcion) for (exception in GlobalConstants.EXCEPTIONS_URL) {
            // Listed entries are compared as domains, and a URL with no host is compared as an
            // empty string.
            if (isHostOf(Uri.parse(url).host?.lowercase(Locale.ROOT) ?: "", exception)) {
                return false
            }
        }

        //Opciones a cargar en navegador compatible
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        // If no installed app resolves the intent, the exception is swallowed. The navigation is
        // still consumed, so the current page stays.
        try {
            view.context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            //Ninguna app instalada abre el enlace
        }
        return true
    }

    // El host es el dominio o uno de sus subdominios
    private fun isHostOf(host: String, domain: String) = host == domain || host.endsWith(".$domain")

    /**
     * Calling ignore declines the client certificate request, and the server gets no certificate
     * from the app.
     */
    override fun onReceivedClientCertRequest(view: WebView?, request: ClientCertRequest) {
        request.ignore()
    }

    // Escapa un valor para insertarlo dentro de un literal JS entre comillas simples
    private fun escapeJs(value: String): String =
        value.replace("\\", "\\\\").replace("'", "\\'").replace("%", "\\x25")
            .replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Only login pages get the checkbox script. The logout and video scripts run after every page,
     * each as its own javascript: load in the current document.
     */
    override fun onPageFinished(view: WebView, url: String) {
        if (url.startsWith(GlobalConstants.loginPath)) {
            // The opening check for chk_recordar stops a repeated run from adding a second
            // checkbox row. The brace that closes this if sits inside the tail each branch
            // appends, so both tails must keep the leading "} ".
            var loadUrl = "javascript:(function() { if (document.getElementById('chk_recordar') == null) { var tr_recordar = document.createElement('tr'); "
            val sharedPreferences =
                activity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
            // When the flag is missing it defaults to false, so the unchecked branch without
            // refilling is used.
            if (sharedPreferences.getBoolean(
                    GlobalConstants.SHARED_REMEMBER,
                    false
                )
            ) {
                // The checkbox starts checked, and both fields are filled with decrypted values
                // inside single-quoted literals. For example, the name O'Neil becomes O\'Neil
                // after escapeJs. On submit, a checked box sends the typed user and password with
                // 1, and an unchecked box sends two empty strings with 0.
                loadUrl += "tr_recordar.innerHTML = '<div style=\"padding-top:100px;\" class=\"innerLoginDiv\" align=\"left\" style=\"padding-top:160px!important;\"><table style=\"width:100%\"><tbody><tr><td style=\"width:25%; overflow:hidden; display:inline-block; white-space:nowrap;\"><input type=\"checkbox\" style=\"display:inline-block;margin-left:60px;\" id=\"chk_recordar\" checked=\"checked\"></td><td style=\"width:74%; overflow:hidden; display:inline-block; padding:0px;\"><span style=\"padding:20px; font-size:32px; color: #afafb0; display:inline-block; font-family:Tahoma !important; font-weight:bold !important; margin-top:-30px !important;\">Recordar credenciales</span></td></tr></tbody></table></div>'; " +
                        "document.getElementById('tBody_Login1').children[0].appendChild(tr_recordar);" +
                        " } document.getElementById('ctl00_Login1_UserName').value = '" +
                        escapeJs(cryptManager.decrypt(
                            sharedPreferences.getString(
                                GlobalConstants.SHARED_USER,
                                ""
                            ) ?: ""
                        )) +
                        "'; document.getElementById('ctl00_Login1_Password').value = '" +
                        escapeJs(cryptManager.decrypt(
                            sharedPreferences.getString(
                                GlobalConstants.SHARED_SUSER,
                                ""
                            ) ?: ""
                        )) +
                        "'; document.getElementById('ctl00_Login1_LoginButton').onclick = function() " +
                        "{ if (CompensaJS != undefined) { if (CompensaJS.guardarCredenciales != undefined) " +
                        "{ if (document.getElementById('chk_recordar').checked)" +
                        " CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName').value, " +
                        "document.getElementById" +
                        "('ctl00_Login1_Password').value, 1);" +
                        " else CompensaJS.guardarCredenciales('','', 0); } } }; })() "

            } else {
                // The checkbox starts unchecked and no fields are filled. On submit, an unchecked
                // box still sends the typed user name with 0, and the bridge stores it while
                // blanking the password.
                loadUrl += "tr_recordar.innerHTML = '<div style=\"padding-top:100px;\" class=\"innerLoginDiv\" align=\"left\" style=\"padding-top:160px!important;\"><table style=\"width:100%\"><tbody><tr><td style=\"width:25%; overflow:hidden; display:inline-block; white-space:nowrap;\"><input type=\"checkbox\" style=\"display:inline-block;margin-left:60px;\" id=\"chk_recordar\"></td><td style=\"width:74%; overflow:hidden; display:inline-block; padding:0px;\"><span style=\"padding:20px; font-size:32px; color: #afafb0; display:inline-block; font-family:Tahoma !important; font-weight:bold !important; margin-top:-30px !important;\">Recordar credenciales</span></td></tr></tbody></table></div>'; " +
                        "document.getElementById('tBody_Login1').children[0].appendChild(tr_recordar);" +
                        " } document.getElementById('ctl00_Login1_LoginButton').onclick = function() " +
                        "{ if (CompensaJS != undefined) { if (CompensaJS.guardarCredenciales != undefined)" +
                        " { if (document.getElementById" +
                        "('chk_recordar').checked)" +
                        " CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName').value," +
                        " document.getElementById('ctl00_Login1_Password').value, 1);" +
                        " else CompensaJS.guardarCredenciales(document.getElementById('ctl00_Login1_UserName')." +
                        "value,'', 0); } } }; })() "
            }
            view.loadUrl(loadUrl)
        }
        // Points the responsive logout link at the login path on every finished page.
        view.loadUrl("javascript: ( function() { document.getElementById('logout_responsive').href = \""
            + GlobalConstants.loginPath + "\"; })() ")

        // The script relies on the page's jQuery. It turns off pointer events on the video element
        // so that taps reach the .video handler, which passes the video's src to the native
        // openVideo.
        view.loadUrl("javascript: ( function() { $('#videoComunicado').css('pointer-events', 'none');" +
                "$('.video').on('click', function() { CompensaJS.openVideo(" +
                " $('#videoComunicado').attr('src'))});})() ")
        navigator.onPageLoadComplete()
    }
}
