/*
 * Native methods that page JavaScript calls through the WebView bridge. Two of them encrypt a user
 * name and password with a new CryptManager and write them, plus a remember flag, to the shared
 * preferences that the WebView client reads on the login page. The third opens the video player
 * for a URL passed from the page.
 */
package com.talredor.compensa.presentation.ui.webview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.screens.video.CompensaMediaPlayerActivity

class CompensaJavaScriptInterface(
    private val activity: Activity
) {

    /**
     * Guarda las credenciales cifradas y activa recordar credenciales
     */
    @JavascriptInterface
    fun logincuatrecasas(usuario: String?, password: String?) {
        // Null arguments from script become empty strings before encryption, and remember is
        // always set to true here.
        val nUsuario = usuario ?: ""
        val nPassword = password ?: ""
        val sharedPreferences =
            activity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(
            GlobalConstants.SHARED_USER,
            CryptManager(activity).encrypt(nUsuario)
        )
        editor.putString(
            GlobalConstants.SHARED_SUSER,
            CryptManager(activity).encrypt(nPassword)
        )
        editor.putBoolean(GlobalConstants.SHARED_REMEMBER, true)
        // apply writes asynchronously to disk, but the in-memory preferences are updated at once,
        // so the next login page in this process sees the new values.
        editor.apply()
    }

    /**
     * Guarda las credenciales cifradas y el estado del checkbox de recordar credenciales
     */
    @JavascriptInterface
    fun guardarCredenciales(usuario: String?, password: String?, recordar: Int) {
        val nUsuario = usuario ?: ""
        // Any nonzero flag keeps the password. Zero stores an encrypted empty password and a false
        // flag, so the login script neither checks the box nor refills the fields.
        val nPassword = if (recordar != 0) {
            password ?: ""
        } else {
            ""
        }
        val sharedPreferences =
            activity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(
            GlobalConstants.SHARED_USER,
            CryptManager(activity).encrypt(nUsuario)
        )
        editor.putString(
            GlobalConstants.SHARED_SUSER,
            CryptManager(activity).encrypt(nPassword)
        )
        editor.putBoolean(GlobalConstants.SHARED_REMEMBER, recordar != 0)
        editor.apply()
    }

    @JavascriptInterface
    fun openVideo(url: String) {
        val intent = Intent(activity, CompensaMediaPlayerActivity::class.java)
        // Bridge calls do not run on the UI thread. The player activity is started in a new task
        // with the page's URL as an extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(GlobalConstants.VIDEO_URL, url)
        activity.startActivity(intent)
    }
}
