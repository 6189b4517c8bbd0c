package com.talredor.compensa.presentation.ui.webview

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.URLUtil
import com.talredor.compensa.R
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager

class CompDownloadListener(
    private val activity: Activity,
    private val dialogManager: DialogManager,
    private val permissionManager: PermissionManager
) : DownloadListener {

    override fun onDownloadStart(
        url: String,
        userAgent: String,
        contentDisposition: String,
        mimetype: String,
        contentLength: Long
    ) {
        //Verificar permisos de descarga
        if (haveStoragePermission()) {
            // Gestionar la descarga de archivos
            val request = DownloadManager.Request(Uri.parse(url))
            // The WebView cookies for this scheme and host are copied onto the request, so the
            // download is made with the page's session.
            val cookieString = CookieManager.getInstance().getCookie(
                Uri.parse(url).scheme + "://" + Uri.parse(url).host
            )
            request.addRequestHeader("Cookie", cookieString)
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            // The file name is guessed from the URL, Content-Disposition and MIME type, and the
            // file is saved in the public Downloads folder.
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                URLUtil.guessFileName(url, contentDisposition, mimetype)
            )
            val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            // If enqueue throws, the error dialog is shown and the method returns, so the
            // "downloading" dialog only appears after a successful enqueue.
            try {
                manager.enqueue(request)
            } catch (e: Exception) {
                //Si no se puede encolar la descarga se avisa del error
                dialogManager.showDialog(R.string.download_error)
                return
            }
            //Mostrar diálogo de descarga
            dialogManager.showDialog(R.string.downloading_file)
        } else {
            //Solicitar permisos para descargar
            dialogManager.showDialog(R.string.download_file_permissions)
            permissionManager.requestPermission(activity,Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
    }

    /**
     * On Android 13 and later this is always true. On versions 6 to 12 it depends on the runtime
     * grant of WRITE_EXTERNAL_STORAGE.
     */
    private fun haveStoragePermission(): Boolean {
        //Si mi versión de android es igual o mayor a la 23
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //Desde Android 13 el permiso no se concede y la descarga no lo necesita
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ||
                permissionManager.havePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        } else {
            false
        }
    }

}
