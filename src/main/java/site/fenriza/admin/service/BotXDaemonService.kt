/*
 * Foreground service that keeps the outbox config and sends the store's outbox through BotX-Plus.
 */
package site.fenriza.admin.service

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread
import org.json.JSONArray
import site.fenriza.admin.FenriZaAdminApp
import site.fenriza.admin.R
import site.fenriza.admin.data.httpCall

class BotXDaemonService : Service() {

    companion object {
        private fun config(context: Context) = context.getSharedPreferences("botx_outbox", Context.MODE_PRIVATE)

        fun saveOutboxConfig(context: Context, storeId: Int, storeName: String, apiKey: String, enabled: Boolean) {
            config(context).edit().putInt("store_id", storeId).putString("store_name", storeName)
                .putString("api_key", apiKey).putBoolean("enabled", enabled).apply()
        }

        /**
         * After clearing, pollOutbox reads enabled as false and store_id as 0, so it returns
         * without polling.
         */
        fun clearOutboxConfig(context: Context) = config(context).edit().clear().apply()
    }

    override fun onBind(intent: Intent?) = null

    /**
     * Every start command calls startForeground with id 1, so repeated starts reuse one
     * notification. Only ACTION_POLL_OUTBOX polls, and it does so on a new thread because of the
     * network I/O. A START_STICKY restart arrives with a null intent and does not poll.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(1, Notification.Builder(this, FenriZaAdminApp.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle(getString(R.string.app_name)).build())
        if (intent?.action == "site.fenriza.admin.ACTION_POLL_OUTBOX") thread { runCatching { pollOutbox() } }
        return START_STICKY
    }

    /**
     * Fetches the store's pending messages with its key and sends each one through the engine. A
     * message is marked on the server only when the engine reports it sent; if the engine accepts
     * the first of two and rejects the second, only the first is posted to its id's /sent path and
     * the second comes back on the next poll. Any exception, such as a message without phone, ends
     * the loop for the rest of the messages.
     */
    private fun pollOutbox() {
        val config = config(this)
        val storeId = config.getInt("store_id", 0)
        if (!config.getBoolean("enabled", false) || storeId <= 0) return
        val apiKey = config.getString("api_key", "")
        val outbox = "${FenriZaAdminApp.baseUrl}/api/botx/outbox"
        val pending = JSONArray(httpCall("$outbox?store_id=$storeId", apiKey = apiKey))
        for (i in 0 until pending.length()) {
            val message = pending.getJSONObject(i)
            // Only the sent flag is taken from the pair; the error text is dropped.
            val (sent) = FenriZaAdminApp.coreClient.sendDirectSync(message.getString("phone"), message.getString("message"))
            if (sent) httpCall("$outbox/${message["id"]}/sent", "POST", apiKey = apiKey)
        }
    }
}
