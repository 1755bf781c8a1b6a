/*
 * The one screen: the admin panel in a WebView with FenriZaAdminBridge. It keeps the active store and
 * does the bridge's view work on the UI thread.
 */
package site.fenriza.admin

import android.app.Activity
import android.app.Dialog
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Bundle
import android.os.CancellationSignal
import android.print.PrintManager
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import site.fenriza.admin.bridge.FenriZaAdminBridge
import site.fenriza.admin.data.ENGINE_URL

class MainActivity : Activity() {

    companion object {
        /**
         * Set in onCreate and cleared in onDestroy, so it is null before the first creation and
         * after the activity is destroyed.
         */
        var instance: MainActivity? = null
            private set
    }

    /**
     * Both start as 0 and an empty name. updateActiveStoreSession writes them as two separate
     * updates, id first, so a collector can briefly see the new id with the old name.
     */
    val activeStoreId = MutableStateFlow(0)
    val activeStoreName = MutableStateFlow("")
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = WebViewClient()
            // The bridge is registered before loadUrl, so scripts see the object as FenriZaAdmin
            // on the very first page load.
            addJavascriptInterface(FenriZaAdminBridge(this@MainActivity), "FenriZaAdmin")
            loadUrl(FenriZaAdminApp.baseUrl)
        }
        setContentView(webView)
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    fun updateActiveStoreSession(storeId: Int, storeName: String) {
        activeStoreId.value = storeId
        activeStoreName.value = storeName
    }

    /**
     * Only the weak biometric class is checked. If the BiometricManager is missing, the call gives
     * null, which is not BIOMETRIC_SUCCESS, so the result is false.
     */
    fun isDeviceBiometricAvailable() = getSystemService(BiometricManager::class.java)
        ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /**
     * JSONObject.quote turns the token into an escaped JavaScript string literal, e.g. tok-1
     * becomes onBiometricSuccess("tok-1"). Only success reaches the page; cancel, failure and
     * error do nothing.
     */
    fun launchBiometricPrompt(token: String) = runOnUiThread {
        BiometricPrompt.Builder(this).setTitle(getString(R.string.app_name))
            .setNegativeButton(getString(android.R.string.cancel), mainExecutor) { _, _ -> }.build()
            .authenticate(CancellationSignal(), mainExecutor, object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult?) =
                    webView.evaluateJavascript("onBiometricSuccess(${JSONObject.quote(token)})", null)
            })
    }

    fun printWebView(jobName: String) = runOnUiThread {
        getSystemService(PrintManager::class.java)?.print(jobName, webView.createPrintDocumentAdapter(jobName), null)
    }

    /**
     * The engine's /link page opens in a second WebView inside a dialog. There JavaScript stays at
     * its default, off, and the plain WebViewClient keeps clicked links inside that view.
     */
    fun openBotXLinker() = runOnUiThread {
        val page = WebView(this).apply { webViewClient = WebViewClient() }
        Dialog(this).apply { setContentView(page) }.show()
        page.loadUrl("$ENGINE_URL/link")
    }
}
