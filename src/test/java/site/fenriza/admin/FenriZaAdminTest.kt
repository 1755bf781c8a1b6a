/*
 * The app's jobs under Robolectric, through MainActivity's bridge, against the stand-in of stubs/.
 */
package site.fenriza.admin

import android.app.NotificationManager
import android.hardware.biometrics.BiometricManager
import android.view.ViewGroup
import android.webkit.WebView
import org.json.JSONArray
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*
import site.fenriza.admin.bridge.FenriZaAdminBridge
import site.fenriza.admin.data.ENGINE_URL
import site.fenriza.admin.data.httpCall
import site.fenriza.admin.service.BotXDaemonService
import stubs.BotXStandIn

@RunWith(RobolectricTestRunner::class)
class FenriZaAdminTest {

    private val engine = BotXStandIn.start()
    private val activity = Robolectric.setupActivity(MainActivity::class.java)
    /**
     * onCreate sets the WebView as the content view, so it is the only child of
     * android.R.id.content.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    private val bridge = shadowOf(webView).getJavascriptInterface("FenriZaAdmin") as FenriZaAdminBridge
    private val outbox = "${FenriZaAdminApp.baseUrl}/api/botx/outbox"

    /**
     * Checks up to 250 times, 20 ms apart, for about 5 seconds in all, then asserts. That is long
     * enough for at least one pass of CoreClient's 3-second status loop.
     */
    private fun waitUntil(check: () -> Boolean) {
        repeat(250) { if (!check()) Thread.sleep(20) }
        assertTrue(check())
    }

    /**
     * Expects the bridge to switch the engine's profile to store_<id>. It then links phone
     * 52155<id> and the name Tienda <id> to that profile through the /link form, and queues one
     * outbox message per phone under key<id>. For id 9, the linked phone is 521559.
     */
    private fun openStore(id: Int, enabled: Boolean, vararg phones: String) {
        bridge.setStoreOutboxConfig(id, "Tienda $id", "key$id", enabled)
        waitUntil { BotXStandIn.current == "store_$id" }
        httpCall("$ENGINE_URL/link", "POST", "phone=52155$id&name=Tienda+$id")
        for (phone in phones) httpCall(outbox, "POST", """{"store_id":$id,"phone":"$phone","message":"Pedido"}""", "key$id")
    }

    /**
     * Builds the service from the next intent the app started, so a start must already have been
     * requested. pollOutbox runs on its own thread, hence the 500 ms sleep before listing the
     * phones still pending.
     */
    private fun poll(id: Int): List<Any> {
        val service = Robolectric.buildService(BotXDaemonService::class.java, shadowOf(activity.application).nextStartedService)
        assertEquals(FenriZaAdminApp.CHANNEL_ID, shadowOf(service.create().startCommand(0, 1).get()).lastForegroundNotification.channelId)
        Thread.sleep(500)
        val pending = JSONArray(httpCall("$outbox?store_id=$id", apiKey = "key$id"))
        return List(pending.length()) { pending.getJSONObject(it)["phone"] }
    }

    @Test
    fun appStartsAndShowsPanel() {
        val notifications = activity.getSystemService(NotificationManager::class.java)!!
        assertEquals(NotificationManager.IMPORTANCE_LOW, notifications.getNotificationChannel("fenriza_botx_daemon").importance)
        assertTrue(webView.settings.javaScriptEnabled)
        assertEquals(FenriZaAdminApp.baseUrl, shadowOf(webView).lastLoadedUrl)
        // Links whatever profile is current, then waits for the status loop to report the name.
        httpCall("$ENGINE_URL/link", "POST", "phone=521551&name=Inicio")
        waitUntil { FenriZaAdminApp.coreClient.state.value.waName == "Inicio" }
    }

    @Test
    fun biometricAvailabilityCredentialsAndLogin() {
        assertTrue(bridge.isDeviceBiometricAvailable())
        // From here canAuthenticate reports failure, so availability becomes false.
        Shadow.extract<ShadowBiometricManager>(activity.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(bridge.isDeviceBiometricAvailable())
        assertFalse(bridge.hasBiometricToken())
        bridge.saveBiometricToken("ana@tienda.mx", "tok-1")
        assertEquals("ana@tienda.mx", bridge.getBiometricEmail())
        bridge.authenticateWithBiometric()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // The success callback goes through the main executor, so the looper must run before the
        // evaluated script shows up.
        ShadowLooper.idleMainLooper()
        assertEquals("onBiometricSuccess(\"tok-1\")", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun printReceiptReachesPrintManager() {
        bridge.printReceipt("  ")
        // Robolectric has no print feature; this log line shows the job still reached
        // PrintManager.
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").last().msg)
    }

    @Test
    fun linkerOpensOnlyWithActiveStore() {
        // No store is active yet, so no dialog may appear.
        bridge.openWhatsAppLinker()
        assertNull(ShadowDialog.getLatestDialog())
        openStore(8, false)
        bridge.openWhatsAppLinker()
        val page = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
        assertEquals("$ENGINE_URL/link", shadowOf(page as WebView).lastLoadedUrl)
    }

    @Test
    fun sendAndStatusGoThroughTheStoreProfile() {
        openStore(9, false)
        assertTrue(bridge.sendWhatsAppMessage("5215590", "Va en camino"))
        // BotXStandIn records each send as profile, phone and message, which shows the send went
        // through store_9.
        assertEquals("store_9 5215590: Va en camino", BotXStandIn.sent.last())
        // waPhone changes only after the 3-second status loop picks up the linked phone.
        waitUntil { FenriZaAdminApp.coreClient.state.value.waPhone == "521559" }
        assertEquals("""{"wa_connected":true,"wa_phone":"521559","wa_name":"Tienda 9","store_id":9,"store_name":"Tienda 9"}""",
            bridge.getBotXStatusJson())
        bridge.clearStoreSession()
        assertFalse(bridge.sendWhatsAppMessage("5215590", "Hola"))
    }

    @Test
    fun outboxPollSendsPendingUntilLogout() {
        openStore(13, true, "5215500", "sin-numero")
        // sin-numero fails BotXStandIn's digits check, so it alone stays pending, while 5215500 is
        // sent and marked.
        assertEquals(listOf("sin-numero"), poll(13))
        assertEquals("store_13 5215500: Pedido", BotXStandIn.sent.last())
        bridge.setUserLoggedIn(true)
        assertTrue(bridge.isUserLoggedIn())
        bridge.setUserLoggedIn(false)
        assertFalse(bridge.isUserLoggedIn())
        // Logging out leaves id 0 and an empty name.
        assertEquals("0 ", "${activity.activeStoreId.value} ${activity.activeStoreName.value}")
        bridge.triggerOutboxPoll()
        poll(13)
        // The first poll counted one error for sin-numero. A count still at 1 after the second
        // poll means the poll after logout sent nothing.
        assertEquals(1, BotXStandIn.profiles["store_13"]!!["total_errors"])
    }
}
