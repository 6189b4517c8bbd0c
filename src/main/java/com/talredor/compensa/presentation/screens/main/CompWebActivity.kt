/*
 * Hosts the app's web content in a WebView and prepares everything it needs before the first page
 * load. onCreate starts Koin, checks whether the launch came from a crash notification, and, if
 * the device is online, configures the WebView. It then loads the start URL, first resolving a
 * client certificate alias when BuildConfig.CERTIFICATE_AUTH is set. The alias comes from
 * encrypted preferences or from the system KeyChain picker, whose answer reaches alias() and is
 * handled on the UI thread by AliasRunnable. Each resume checks for root and reloads or navigates
 * the page, and onActivityResult hands file-picker results to callbacks held by DownloadManager.
 */
package com.talredor.compensa.presentation.screens.main

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.security.KeyChain
import android.security.KeyChainAliasCallback
import android.view.MenuItem
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.talredor.compensa.BuildConfig
import com.talredor.compensa.R
import com.talredor.compensa.domain.security.CryptManager
import com.talredor.compensa.domain.security.RootManager
import com.talredor.compensa.presentation.base.BaseActivity
import com.talredor.compensa.presentation.base.constants.GlobalConstants
import com.talredor.compensa.presentation.base.di.mainModule
import com.talredor.compensa.presentation.screens.main.viewModel.MainViewModel
import com.talredor.compensa.presentation.ui.dialog.DialogManager
import com.talredor.compensa.presentation.ui.webview.CompDownloadListener
import com.talredor.compensa.presentation.ui.webview.CompWebChromeClient
import com.talredor.compensa.presentation.ui.webview.CompWebViewClient
import com.talredor.compensa.presentation.ui.webview.CompWebViewNavigation
import com.talredor.compensa.presentation.ui.webview.CompensaJavaScriptInterface
import com.talredor.compensa.presentation.utils.files.DownloadManager
import com.talredor.compensa.presentation.utils.hardware.NetworkManager
import com.talredor.compensa.presentation.utils.hardware.PermissionManager
import com.talredor.compensa.presentation.utils.notifications.CompNotificationManager
import java.security.PrivateKey
import java.security.cert.X509Certificate
import kotlinx.android.synthetic.main.activity_main.*
import org.koin.android.ext.android.inject
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.parameter.emptyParametersHolder

class CompWebActivity : BaseActivity(), CompWebViewNavigation, KeyChainAliasCallback {

    /**
     * Alias of the client certificate, kept in memory after it is read from preferences or
     * returned by the KeyChain picker. The chain and private key below are filled from it by
     * obtenerCertificadoUsuarioDesdeKeyChain.
     */
    var certificadoUsuarioAlias: String? = null
    var certificadoUsuarioCadena: Array<X509Certificate>? = null
    var certificadoUsuarioPrivateKey: PrivateKey? = null

    /**
     * KeyChain calls this with the alias the user picked, or null if the picker was dismissed. The
     * work is posted to the UI thread because AliasRunnable ends by loading the WebView.
     */
    override fun alias(alias: String?) {
        runOnUiThread(AliasRunnable(alias, this))
    }

    private val mainViewModel: MainViewModel by
        viewModel(clazz = MainViewModel::class, parameters = ::emptyParametersHolder)

    /**
     * A nested, non-inner class, so it reaches the activity only through the reference passed in.
     */
    class AliasRunnable(private val mAlias: String?, private val mActivity: CompWebActivity): Runnable {
        override fun run() {
            // A null alias stores nothing and fetches nothing, but the page is still loaded below.
            if (mAlias != null) {
                val preferences: SharedPreferences = mActivity.getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
                val editor: SharedPreferences.Editor = preferences.edit()
                // Only the encrypted alias is written, and cargarCertificadoUsuario decrypts it
                // with CryptManager on later starts. commit() writes synchronously, so the value
                // is persisted before the certificate lookup starts.
                editor.putString("user_certificate_alias", CryptManager(mActivity.applicationContext).encrypt(mAlias))
                editor.commit()

                mActivity.certificadoUsuarioAlias = mAlias
                mActivity.obtenerCertificadoUsuarioDesdeKeyChain()
            }
            mActivity.loadWebView()
        }
    }

    private val dialogManager: DialogManager by inject()

    private val rootManager: RootManager by inject()

    private val compNotificationManager: CompNotificationManager by inject()

    private val networkManager: NetworkManager by inject()

    private val downloadManager: DownloadManager by inject()

    private val permissionManager: PermissionManager by inject()

    /**
     * Koin has to be started before any injected property is first read. The inject and viewModel
     * delegates are lazy, so dialogManager and the others resolve only in checkIfIsFromCrash and
     * initApp, after startKoin.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        startKoin { androidContext(this@CompWebActivity); modules(mainModule) }
        checkIfIsFromCrash()
        initApp(savedInstanceState)
    }

    /**
     * Also runs right after onCreate, so the root check and page navigation happen on first start
     * as well as on every return to the activity.
     */
    override fun onResume() {
        super.onResume()
        checkIfIsRoot()
        loadUrl()
    }

    /**
     * stopKoin comes before super.onDestroy, which pairs it with the startKoin in onCreate.
     */
    override fun onDestroy() {
        stopKoin()
        super.onDestroy()
    }

    /**
     * When offline, the dialog's retry button calls initApp again with a null bundle, so saved
     * WebView state is not restored on a retry. The other button closes the activity.
     */
    private fun initApp(savedInstanceState: Bundle?) {
        if (networkManager.isOnline()) {
            compNotificationManager.initNotificationManager(this)
            initViews(savedInstanceState)
        } else {
            dialogManager.showAlert(
                R.string.msg_no_internet_titulo,
                R.string.msg_no_internet_mensaje,
                R.string.msg_no_internet_reintentar,
                R.string.msg_no_internet_cancelar,
                {
                    initApp(null)
                }
            ) {
                this@CompWebActivity.finish()
            }
        }
    }

    /**
     * Exactly one of three branches runs. Saved state is restored and reloaded; otherwise the
     * certificate flow runs when certificate auth is enabled in the build; otherwise the start
     * page loads directly.
     */
    private fun initViews(savedInstanceState: Bundle?) {
        initWebView()
        if (savedInstanceState != null) {
            main_web_view.restoreState(savedInstanceState)
            main_web_view.reload()
        } else if (BuildConfig.CERTIFICATE_AUTH) {
            cargarCertificadoUsuario()
        } else {
            loadWebView()
        }
    }

    private fun initWebView() {
        // The client gets this activity as its navigation callback, which is how
        // onPageLoadComplete is reached.
        main_web_view.webViewClient = CompWebViewClient(this, this, CryptManager(this))
        // Remote debugging of web contents follows the app's debuggable flag, so it is on only in
        // debuggable builds.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        main_web_view.setDownloadListener(
            CompDownloadListener(
                this,
                dialogManager,
                permissionManager
            )
        )
        main_web_view.webChromeClient = CompWebChromeClient(
            this,
            downloadManager
        )
        main_web_view.settings.javaScriptEnabled = true
        main_web_view.settings.loadWithOverviewMode = true
        main_web_view.settings.useWideViewPort = true
        // Form data typed into pages is not saved by the WebView.
        main_web_view.settings.saveFormData = false
        main_web_view.settings.setSupportZoom(true)
        main_web_view.settings.displayZoomControls = false
        main_web_view.settings.builtInZoomControls = true

        // setAcceptThirdPartyCookies exists only from Lollipop on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
            android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(
                main_web_view,
                true
            )

        // Returning false leaves every touch for the WebView's own handling.
        main_web_view.setOnTouchListener(View.OnTouchListener { _, _ -> false })
        // Pages loaded in the WebView can call the methods of CompensaJavaScriptInterface through
        // the JavaScript object named CompensaJS.
        main_web_view.addJavascriptInterface(
            CompensaJavaScriptInterface(
                this
            ), "CompensaJS"
        )
    }

    /**
     * The start URL is built by MainViewModel through generateURLWithPushToken.
     */
    fun loadWebView() {
        main_web_view.loadUrl(mainViewModel.generateURLWithPushToken())
    }

    /**
     * The in-memory alias is used first, then the decrypted one from preferences. The picker opens
     * only if neither exists, and its result comes back through alias(). An empty stored string is
     * treated like a missing one.
     */
    fun cargarCertificadoUsuario() {
        if (certificadoUsuarioAlias.isNullOrEmpty()) {
            val preferences: SharedPreferences =
                getSharedPreferences(GlobalConstants.SHARED_PREF, Context.MODE_PRIVATE)
            val certificadoAlias = preferences.getString("user_certificate_alias", "")
            if (!certificadoAlias.isNullOrEmpty()) {
                certificadoUsuarioAlias =
                    CryptManager(this@CompWebActivity).decrypt(certificadoAlias)

            }
        }
        if (certificadoUsuarioAlias.isNullOrEmpty()) {
            KeyChain.choosePrivateKeyAlias(this@CompWebActivity,
                this@CompWebActivity,
                arrayOfNulls<String>(0),
                null,
                "app.example",
                -1,
                null)
        } else {
            obtenerCertificadoUsuarioDesdeKeyChain()
            loadWebView()
        }
    }

    fun obtenerCertificadoUsuarioDesdeKeyChain() {
        // KeyChain refuses calls from the main thread, so the lookup runs on a thread of its own.
        // If either KeyChain call fails, both fields are cleared. The chain and the key are
        // therefore either both set or both null, and never taken from different lookups.
        if (!certificadoUsuarioAlias.isNullOrEmpty()) Thread {
            try {
                certificadoUsuarioCadena = KeyChain.getCertificateChain(
                    this@CompWebActivity,
                    certificadoUsuarioAlias!!
                )
                // This runs only after the chain lookup has succeeded, and a failure here still
                // clears both fields in the catch below.
                certificadoUsuarioPrivateKey =
                    KeyChain.getPrivateKey(this@CompWebActivity, certificadoUsuarioAlias!!)
            } catch (ex: java.lang.Exception) {
                certificadoUsuarioCadena = null
                certificadoUsuarioPrivateKey = null
            }
        }.start()
    }

    /**
     * Writes the WebView state into the same bundle that initViews restores from.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        main_web_view.saveState(outState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The settings menu item opens the privacy policy page inside the WebView rather than a
        // separate screen.
        return if (item.itemId == R.id.action_settings) {
            main_web_view.loadUrl("https://www.app.example/Public/PrivacyPolicy.html")
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Each request code answers a different pending callback on DownloadManager: an array
        // callback for TAKE_PICTURE and INPUT_FILE_REQUEST_CODE, and a single-URI callback for
        // FILE_CHOOSER_RESULT_CODE.
        when (requestCode) {
            GlobalConstants.TAKE_PICTURE -> {
                var result: Uri? = null
                if (intent != null) {
                    result = intent.data
                }
                // Only a successful result carrying a data URI is delivered, wrapped as a
                // one-element array. A cancel or a missing URI calls resetMessages instead.
                if (resultCode == Activity.RESULT_OK && result != null) {
                    downloadManager.mUploadMessageArr!!.onReceiveValue(arrayOf(result))
                } else {
                    downloadManager.resetMessages()
                }
            }
            GlobalConstants.INPUT_FILE_REQUEST_CODE -> {
                if (downloadManager.mUploadMessageArr == null) return
                // parseResult turns the result code and intent into the URI array the WebView
                // expects. The callback is cleared afterwards so it is not answered a second time.
                downloadManager.mUploadMessageArr!!.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(
                        resultCode,
                        intent
                    )
                )
                downloadManager.mUploadMessageArr = null
            }
            GlobalConstants.FILE_CHOOSER_RESULT_CODE -> {
                if (downloadManager.mUploadMessage == null) return
                var result: Uri? = null
                if (intent != null) {
                    result = intent.data
                }
                if (resultCode == Activity.RESULT_OK && result != null) {
                    downloadManager.mUploadMessage!!.onReceiveValue(result)
                } else {
                    downloadManager.resetMessages()
                }
            }
        }
    }

    /**
     * The loading bar is hidden after every load, but the WebView is made visible only when the
     * view model reports the user as authorized.
     */
    override fun onPageLoadComplete() {
        if (mainViewModel.userAuthorized) {
            main_web_view.visibility = View.VISIBLE
        }
        hideLoading()
    }

    /**
     * A page whose URL contains PATH_REGISTER_TIME, compared after lowercasing the URL, is
     * reloaded. Any other page, or no page yet, gets the URL from the
     * navigation_js_injection_on_resume string resource.
     */
    private fun loadUrl() {
        val url = main_web_view.url
        if (url != null && url.lowercase().contains(GlobalConstants.PATH_REGISTER_TIME)) {
            main_web_view.reload()
        } else {
            main_web_view.loadUrl(resources.getString(R.string.navigation_js_injection_on_resume))
        }
    }

    /**
     * Back first walks the WebView's history, and the activity handles it only when there is no
     * earlier page.
     */
    override fun onBackPressed() {
        if (main_web_view.canGoBack()) {
            main_web_view.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * On a rooted device the web content is hidden and the dialog's only button closes the
     * activity.
     */
    private fun checkIfIsRoot() {
        if (rootManager.isDeviceRooted()) {
            main_web_view.visibility = View.INVISIBLE
            dialogManager.showDialog(
                R.string.root_dialog_title,
                R.string.root_dialog_message,
                R.string.root_dialog_accept_button
            ) {
                this@CompWebActivity.finish()
            }
        }
    }

    /**
     * Missing extras make the forced unwrap throw, and that throw is caught, so a launch without
     * extras counts as no crash. A crash is a stored int greater than zero.
     */
    private fun checkIfIsFromCrash() {
        var crash = false
        try {
            crash = intent.extras!!.getInt(resources.getString(R.string.notification_dialog_crash)) > 0
        } catch (e: Exception) { }

        try {
            if (crash) {
                // Missing title or message extras fall back to empty strings, and the dialog's
                // button closes the activity.
                val dialogTitleParam: String =
                    intent.extras!!.getString(resources.getString(R.string.notification_dialog_title)) ?: ""
                val dialogMessageParam: String =
                    intent.extras!!.getString(resources.getString(R.string.notification_dialog_message)) ?: ""

                dialogManager.showDialog(
                    dialogTitleParam,
                    dialogMessageParam,
                    R.string.notification_dialog_accept_button
                ) {
                    this@CompWebActivity.finish()
                }
            } else {
                setContentView(R.layout.activity_main)
            }
        } catch (e: Exception) {

        }
    }

    private fun hideLoading() {
        loading_bar.visibility = View.GONE
    }

}
