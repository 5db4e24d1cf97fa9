// Stand-in for the back-end "panel" API, which can't be had here. It answers PanelService's three
// calls and serves the logo images from a data folder (videos.json, messages.json, images/), on
// this machine, with the JDK's own HTTP server. A missing or unreadable data file answers 500.
package stubs

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class PanelServer(
    private val dataDir: File = File("stubs/panel-data"),
    private val pageSize: Int = 10,
    port: Int = 8089
) {
    /** Every token POSTed to /api/token, in order. */
    val tokens = CopyOnWriteArrayList<String>()
    /** Every request as "METHOD path?query", in order. */
    val requests = CopyOnWriteArrayList<String>()

    private val gson = GsonBuilder().serializeNulls().create()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    init {
        server.createContext("/api/videos") { exchange -> answer(exchange) { videos(exchange) } }
        server.createContext("/api/messages") { exchange ->
            answer(exchange) { mapOf("status" to true, "messages" to read("messages.json")) }
        }
        server.createContext("/api/token") { exchange -> answer(exchange) { token(exchange) } }
        server.createContext("/images/") { exchange ->
            requests.add("${exchange.requestMethod} ${exchange.requestURI}")
            val file = File(dataDir, "images/" + File(exchange.requestURI.path).name)
            exchange.send(if (file.isFile) file.readBytes() else null)
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun read(name: String): JsonArray = JsonParser().parse(File(dataDir, name).readText()).asJsonArray

    private fun parameters(text: String?): Map<String, String> = (text ?: "").split("&").filter { "=" in it }
        .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

    private fun videos(exchange: HttpExchange): Any {
        val videos = read("videos.json")
        val page = maxOf(1, parameters(exchange.requestURI.rawQuery)["page"]?.toIntOrNull() ?: 1)
        val base = "http://" + exchange.requestHeaders.getFirst("Host") + "/api/videos?page="
        val from = (page - 1) * pageSize
        val to = minOf(page * pageSize, videos.size())
        val data = if (from < to) (from until to).map { videos[it] } else emptyList()
        return mapOf("status" to true, "videos" to mapOf(
            "current_page" to page,
            "from" to if (data.isEmpty()) null else from + 1,
            "to" to if (data.isEmpty()) null else to,
            "per_page" to pageSize.toString(),
            "data" to data,
            "first_page_url" to base + 1,
            "next_page_url" to if (to < videos.size()) base + (page + 1) else null))
    }

    private fun token(exchange: HttpExchange): Any? {
        if (exchange.requestMethod != "POST") return null
        val token = parameters(exchange.requestBody.readBytes().toString(Charsets.UTF_8))["token"] ?: return null
        tokens.add(token)
        return mapOf("status" to true, "token" to token)
    }

    /** Writes what [body] gives as JSON; null answers 400, an exception 500. */
    private fun answer(exchange: HttpExchange, body: () -> Any?) {
        requests.add("${exchange.requestMethod} ${exchange.requestURI}")
        val (status, json) = try {
            body()?.let { 200 to gson.toJson(it) } ?: (400 to """{"status":false}""")
        } catch (e: Exception) {
            500 to """{"status":false}"""
        }
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.send(json.toByteArray(), status)
    }
}

/** Answers with [body] and [status], or 404 with no body when there is none; then closes. */
internal fun HttpExchange.send(body: ByteArray?, status: Int = 200) {
    sendResponseHeaders(if (body != null) status else 404, body?.size?.toLong() ?: -1)
    body?.let { responseBody.write(it) }
    close()
}
