/*
 * Exposes native features to JavaScript running in a WebView. Biometric credentials and the
 * logged-in flag are kept in private SharedPreferences. Printing, the WhatsApp linker and the
 * biometric prompt are forwarded to MainActivity.instance. Store session settings go to
 * BotXDaemonService and the shared CoreClient. Calls that need the activity do nothing, or return
 * false, when no activity instance exists. The WhatsApp calls also need an active store id above
 * zero.
 */
package site.fenriza.admin.bridge

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject
import site.fenriza.admin.MainActivity
import site.fenriza.admin.FenriZaAdminApp
import site.fenriza.admin.service.BotXDaemonService

class FenriZaAdminBridge(private val context: Context) {

    /**
     * The same private file backs every key used here: bio_email, bio_token and is_user_logged_in.
     */
    private fun prefs(): SharedPreferences =
        context.getSharedPreferences("fenriza_admin_native", Context.MODE_PRIVATE)

    // ── Biometric ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun isDeviceBiometricAvailable(): Boolean =
        MainActivity.instance?.isDeviceBiometricAvailable() ?: false

    @JavascriptInterface
    fun hasBiometricToken(): Boolean {
        // A missing key reads as "", so an absent token and a blank token both give false.
        val token = prefs().getString("bio_token", "")
        return !token.isNullOrBlank()
    }

    @JavascriptInterface
    fun getBiometricEmail(): String = prefs().getString("bio_email", "") ?: ""

    @JavascriptInterface
    fun saveBiometricToken(email: String, token: String) {
        // Email and token are written in one edit. apply() persists them asynchronously.
        prefs().edit()
            .putString("bio_email", email)
            .putString("bio_token", token)
            .apply()
    }

    @JavascriptInterface
    fun authenticateWithBiometric() {
        // With no activity the request is dropped, and JavaScript gets no signal back from this
        // call.
        val activity = MainActivity.instance ?: return
        val token = prefs().getString("bio_token", "") ?: ""
        activity.launchBiometricPrompt(token)
    }

    @JavascriptInterface
    fun setUserLoggedIn(loggedIn: Boolean) {
        prefs().edit().putBoolean("is_user_logged_in", loggedIn).apply()
        // Logging out also clears the outbox config and resets the active store to 0 and "".
        if (!loggedIn) {
            clearStoreSession()
        }
    }

    @JavascriptInterface
    fun isUserLoggedIn(): Boolean = prefs().getBoolean("is_user_logged_in", false)

    // ── Android WebView Print Engine (Spooler) ────────────────────────────────

    @JavascriptInterface
    fun printReceipt(jobName: String) {
        val activity = MainActivity.instance ?: return
        // A blank name falls back to the default, so "  " prints as "FenriZa-Comprobante".
        val name = jobName.takeIf { it.isNotBlank() } ?: "FenriZa-Comprobante"
        activity.printWebView(name)
    }

    @JavascriptInterface
    fun openWhatsAppLinker() {
        val activity = MainActivity.instance ?: return
        // A store id of 0 or below means no store session is active, so the linker stays closed.
        if (activity.activeStoreId.value <= 0) return
        activity.openBotXLinker()
    }

    @JavascriptInterface
    fun sendWhatsAppMessage(phone: String, message: String): Boolean {
        val activity = MainActivity.instance ?: return false
        if (activity.activeStoreId.value <= 0) return false
        // The first component of the result is the sent flag. The JavaScript caller waits until
        // sendDirectSync returns.
        val (sent) = FenriZaAdminApp.coreClient.sendDirectSync(phone, message)
        return sent
    }

    @JavascriptInterface
    fun getBotXStatusJson(): String {
        // The WhatsApp fields are a snapshot of the current state. The store fields fall back to 0
        // and "" when there is no activity.
        val state = FenriZaAdminApp.coreClient.state.value
        val activity = MainActivity.instance
        return JSONObject()
            .put("wa_connected", state.waConnected)
            .put("wa_phone", state.waPhone)
            .put("wa_name", state.waName)
            .put("store_id", activity?.activeStoreId?.value ?: 0)
            .put("store_name", activity?.activeStoreName?.value ?: "")
            .toString()
    }

    @JavascriptInterface
    fun setStoreOutboxConfig(storeId: Int, storeName: String, apiKey: String, enabled: Boolean) {
        // The config is saved before the session is updated, even when storeId is 0 or below.
        BotXDaemonService.saveOutboxConfig(
            context,
            storeId,
            storeName,
            apiKey,
            enabled
        )

        MainActivity.instance?.updateActiveStoreSession(storeId, storeName)
        
        if (storeId > 0) {
            // This is fire-and-forget on a new scope that nothing cancels. For example, storeId 12
            // selects profile "store_12".
            CoroutineScope(Dispatchers.IO).launch {
                FenriZaAdminApp.coreClient.selectProfile("store_$storeId")
            }
            if (enabled) {
                // A poll starts only for a positive store id with the outbox enabled.
                triggerOutboxPoll()
            }
        }
    }

    @JavascriptInterface
    fun clearStoreSession() {
        // After this reset, openWhatsAppLinker and sendWhatsAppMessage do nothing until a store is
        // set again.
        BotXDaemonService.clearOutboxConfig(context)
        MainActivity.instance?.updateActiveStoreSession(0, "")
    }

    @JavascriptInterface
    fun triggerOutboxPoll() {
        val intent = Intent(context, BotXDaemonService::class.java)
        intent.action = "site.fenriza.admin.ACTION_POLL_OUTBOX"
        // Android requires a service started this way to call startForeground promptly.
        context.startForegroundService(intent)
    }
}
