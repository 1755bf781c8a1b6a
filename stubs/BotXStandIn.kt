/*
 * Stand-in for the BotX-Plus engine and the FenriZa server's outbox API, in memory on 127.0.0.1:8765.
 * A form on the linking page stands in for the QR scan.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

object BotXStandIn {

    val profiles = HashMap<String, JSONObject>()
    val sent = mutableListOf<String>()
    @Volatile var current = ""
    private val outbox = ArrayList<JSONObject>()
    private val startedAt = System.currentTimeMillis()
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 8765), 0).apply { createContext("/") { answer(it) }; start() }
    }

    fun start() = server

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString()
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val key = exchange.requestHeaders.getFirst("X-Api-Key")
        val profile = profiles.getOrPut(current) { JSONObject() }
        val reply = when {
            path == "/status" -> profile.put("uptime_sec", (System.currentTimeMillis() - startedAt) / 1000)
            path == "/profile" -> JSONObject(body).also { current = it.getString("profile") }
            path == "/send" -> JSONObject(body).let {
                val phone = it.getString("phone")
                val error = if (!profile.has("wa_phone")) "not linked" else if (!phone.matches(Regex("\\d+"))) "no number" else null
                val count = if (error == null) "total_dispatched" else "total_errors"
                profile.put(count, profile.optInt(count) + 1)
                if (error == null) sent += "$current $phone: ${it["message"]}"
                JSONObject().put("sent", error == null).put("error", error)
            }
            path == "/link" && !post -> "<form method=post><input name=phone><input name=name><button>Vincular</button></form>"
            path == "/link" -> body.split("&").map { URLDecoder.decode(it.substringAfter("="), "UTF-8") }
                .also { profile.put("wa_connected", true).put("wa_phone", it[0]).put("wa_name", it[1]) }
            path == "/api/botx/outbox" && post -> JSONObject(body).put("id", outbox.size + 1).put("key", key).also { outbox += it }
            path == "/api/botx/outbox" -> JSONArray(outbox.filter {
                !it.has("sent") && it["key"] == key && "store_id=${it["store_id"]}" == exchange.requestURI.query
            })
            path.endsWith("/sent") -> outbox[path.split("/")[4].toInt() - 1].put("sent", true)
            else -> ""
        }
        val bytes = reply.toString().toByteArray()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
