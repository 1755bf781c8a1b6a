/*
 * Client of BotX-Plus, the WhatsApp engine on the phone's loopback: follows its status, sends
 * messages and switches its profile, as JSON over HTTP.
 */
package site.fenriza.admin.data

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The call blocks, so callers keep it off the main thread. X-Api-Key is set only when a key is
 * given. The reply is read from inputStream, so an HTTP error status throws IOException instead of
 * returning the body.
 */
fun httpCall(url: String, method: String = "GET", body: String? = null, apiKey: String? = null): String {
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = method
    apiKey?.let { connection.setRequestProperty("X-Api-Key", it) }
    if (body != null) {
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json")
        connection.outputStream.use { it.write(body.toByteArray()) }
    }
    return connection.inputStream.use { it.readBytes().decodeToString() }
}

const val ENGINE_URL = "http://127.0.0.1:8765"

class CoreClient {

    val state = MutableStateFlow(BotXState())

    /**
     * Each call starts its own endless loop on the IO dispatcher, fetching /status every 3
     * seconds.
     */
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            while (true) {
                refresh()
                delay(3000)
            }
        }
    }

    /**
     * A failed POST is ignored and refresh still runs, so state shows whatever profile the engine
     * then reports.
     */
    suspend fun selectProfile(profile: String) = withContext(Dispatchers.IO) {
        runCatching { httpCall("$ENGINE_URL/profile", "POST", JSONObject().put("profile", profile).toString()) }
        refresh()
    }

    /**
     * Returns (sent, error) from the engine's reply, or false and the exception text when the call
     * or parsing fails.
     */
    fun sendDirectSync(phone: String, message: String) = try {
        val reply = JSONObject(httpCall("$ENGINE_URL/send", "POST", JSONObject().put("phone", phone).put("message", message).toString()))
        reply.optBoolean("sent") to reply.optString("error")
    } catch (e: Exception) {
        false to e.toString()
    }

    /**
     * Any network or decoding failure leaves the previous state in place.
     */
    private fun refresh() {
        runCatching { state.value = Json.decodeFromString(httpCall("$ENGINE_URL/status")) }
    }
}
