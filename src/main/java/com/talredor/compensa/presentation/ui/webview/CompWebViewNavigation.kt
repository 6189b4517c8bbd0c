/*
 * Callback the WebView client fires after each page finishes loading.
 */
package com.talredor.compensa.presentation.ui.webview

interface CompWebViewNavigation {
    fun onPageLoadComplete()
}
