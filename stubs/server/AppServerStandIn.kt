// Stand-in for the app's own server (BuildConfig.AKI_API_BASE_URL, set by the system property aki.api.base.url) for the
// tests and the start command; it is not the real server. It runs on the JDK's HTTP server at 127.0.0.1, at the port of that
// setting, under its path (/api). The licence routes always refuse: this server knows no licence and links none. The
// entitlement route answers unpaid. The diagnostics route keeps what it is sent.
package com.norronix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

class AppServerStandIn(baseUrl: String = System.getProperty("aki.api.base.url") ?: "http://127.0.0.1:0/api") : AutoCloseable {
    private val base = URI(baseUrl)
    private val root = base.path.trimEnd('/')
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bodies posted to /v1/diagnostics/startup, oldest first. */
    val startupReports = CopyOnWriteArrayList<String>()

    val port: Int get() = checkNotNull(server) { "app server stand-in not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port$root"

    fun start(): AppServerStandIn {
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "app-server-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), base.port.coerceAtLeast(0)), 0).apply {
            executor = threads
            createContext("/") { exchange -> answer(exchange) }
            start()
        }
        pool = threads
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
        pool?.shutdownNow()
        pool = null
    }

    override fun close() = stop()

    private fun answer(exchange: HttpExchange) {
        val (code, body) = try {
            val path = exchange.requestURI.path.removePrefix(root)
            val sent = exchange.requestBody.readBytes().decodeToString()
            route(exchange.requestMethod, path, sent)
        } catch (e: Exception) {
            500 to obj("success" to false, "message" to (e.message ?: "stand-in error"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, sent: String): Pair<Int, JsonObject> = when {
        method == "POST" && path == "/v1/license/activate" -> {
            val key = Json.parseToJsonElement(sent).jsonObject["license_key"]
            403 to obj("success" to false, "message" to "License key ${(key as? JsonPrimitive)?.content.orEmpty()} is not recognized.")
        }
        method == "GET" && path.startsWith("/v1/license/status/") -> 200 to obj("has_license" to false, "devices_count" to 0)
        method == "POST" && path == "/v1/license/deactivate" -> 404 to obj("success" to false, "message" to "No license is linked to this device.")
        method == "GET" && path.startsWith("/v1/entitlement/") -> 200 to obj("is_premium" to false)
        method == "POST" && path == "/v1/diagnostics/startup" -> {
            startupReports += sent
            202 to obj("accepted" to true)
        }
        else -> 404 to obj("success" to false, "message" to "Not found: $method $path")
    }

    private fun obj(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })
}
