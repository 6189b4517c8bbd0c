/*
 * Builds the login URL the app opens, carrying the push token, the device brand and model, and the
 * app version. The public method always takes the encrypted path: CryptManager encrypts the query
 * text, the result is URL-encoded and then appended as dataapp to GlobalConstants.loginPath.
 */
package com.talredor.compensa.presentation.screens.main.viewModel

import android.os.Build
import androidx.lifecycle.ViewModel
import com.talredor.compensa.BuildConfig
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import java.net.URLEncoder

class MainViewModel(private val cryptManager: CryptManager) : ViewModel() {

    var userAuthorized: Boolean = false

    fun generateURLWithPushToken(): String {
        return generateURLWithPushTokenEncrypt()
    }

    private fun generateURLWithPushTokenEncrypt(): String{
        // Spaces in brand plus model become underscores, so brand "Acme" with model "X 2" gives
        // PM=AcmeX_2. Each field is concatenated as-is, without escaping.
        val noCriptedData = "PP=1&PTk=2&AppTk=" + CompNotificationManager.token + "&PM=" + Build.BRAND.plus(Build.MODEL).replace(" ", "_") +  "&AppV=" + BuildConfig.VERSION_NAME
        val criptedData = cryptManager.encrypt(noCriptedData)
        // The ciphertext is form-encoded as UTF-8 so any &, = or + it contains cannot split or
        // alter the outer query parameters.
        val encodeUrl = URLEncoder.encode(criptedData, "UTF-8")
        return GlobalConstants.loginPath + "?app=1&logo=" + BuildConfig.LOGO_HOME + "&dataapp=" + encodeUrl
    }

    private fun generateURLWithPushTokenNoEncrypt(): String{
        val noCriptedData = "PP=1&PTk=2&AppTk=" + CompNotificationManager.token + "&PM=" + Build.BRAND.plus(Build.MODEL).replace(" ", "_") +  "&AppV=" + BuildConfig.VERSION_NAME
        return GlobalConstants.loginPath + "?app=1&logo=" + BuildConfig.LOGO_HOME + "&" + noCriptedData
    }
}
