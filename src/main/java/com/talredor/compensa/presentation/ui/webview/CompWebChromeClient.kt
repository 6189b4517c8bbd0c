package com.talredor.compensa.presentation.ui.webview

import android.app.Activity
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.talredor.compensa.presentation.utils.files.DownloadManager

class CompWebChromeClient(
    private val activity: Activity,
    private val downloadManager: DownloadManager
) : WebChromeClient() {

    // El campo de archivo de la página: se guarda su callback y se ofrece cámara o imágenes
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri?>?>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // The callback is kept so the picker's result can answer the page later. A new file field
        // replaces any callback still stored.
        downloadManager.mUploadMessageArr = filePathCallback
        downloadManager.downloadFormChooser(activity)
        // Returning true tells the WebView the app will call the stored callback itself.
        return true
    }
}
