/*
 * Plays a video by loading the VIDEO_URL extra in a full-screen WebView that is created in code.
 * JavaScript is enabled, and a CompensaJavaScriptInterface bound to this activity is exposed to
 * the page as CompensaJS, so the page's scripts can call into it.
 */
package com.talredor.compensa.presentation.screens.video

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.view.Window
import android.view.WindowInsets
import android.view.WindowManager
import android.webkit.WebView
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface

class CompensaMediaPlayerActivity : BaseActivity() {

    var url: String = ""

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        parseExtras()
        val webView = initWebView()

        // requestWindowFeature must run before setContentView, so the view is attached only after
        // the window is configured. On API 30 and above the status bar is hidden through the
        // insets controller. Older versions use the fullscreen window flag instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.decorView.windowInsetsController?.hide(WindowInsets.Type.statusBars())
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }

        setContentView(webView)
        webView.loadUrl(url)
    }

    private fun parseExtras(){
        try {
            // A missing key gives an empty URL, which is still loaded.
            url = intent.extras!!.getString(GlobalConstants.VIDEO_URL) ?: ""
        } catch (e: Exception){
            finish()
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun initWebView(): WebView{
        val webView = WebView(this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            webView.settings.safeBrowsingEnabled = true
        }
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(CompensaJavaScriptInterface(this@CompensaMediaPlayerActivity), "CompensaJS")

        return webView
    }
}
