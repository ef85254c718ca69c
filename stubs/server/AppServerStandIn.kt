// Stand-in for the app's own server (BuildConfig.AKI_API_BASE_URL, set by the system property aki.api.base.url) for the
// tests and the start command; it is not the real server. It runs on the JDK's HTTP server at 127.0.0.1, at the port of that
// setting, under its path (/api). The licence routes always refuse: this server knows no licence and links none. The
// entitlement route answers unpaid. The diagnostics route keeps what it is sent. The sync routes (/v1/sync/{kind}/{device})
// keep what each device last sent and answer its pulls with it. The guide refresh fetches the source's XMLTV guide from the
// provider address and credentials it is sent and keeps the programmes of the channels named; the guide read answers them
// within the window asked for. The update route compares the version and build it is sent with its own data, the latest
// version and the lowest supported build (settings norronix.update.latest and norronix.update.lowest.build, or set by a
// test). Routes that only a linked licence reaches (playback sessions and usage, watchlist) are not written.
package com.norronix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.OffsetDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.xml.parsers.DocumentBuilderFactory
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.w3c.dom.Element

class AppServerStandIn(baseUrl: String = System.getProperty("aki.api.base.url") ?: "http://127.0.0.1:0/api") : AutoCloseable {
    private val base = URI(baseUrl)
    private val root = base.path.trimEnd('/')
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    /** The bodies posted to /v1/diagnostics/startup, oldest first. */
    val startupReports = CopyOnWriteArrayList<String>()

    /** What each device last sent to /v1/sync/{kind}/{device}, keyed "kind/device" (favorites, history, settings, providers). */
    val synced = ConcurrentHashMap<String, JsonObject>()

    /** The programmes each guide refresh kept, keyed "provider/category", then by stream id. */
    private val guides = ConcurrentHashMap<String, Map<String, List<JsonObject>>>()

    /** The update route's data: the latest version on offer and the lowest build still supported. */
    @Volatile var latestVersion: String = System.getProperty("norronix.update.latest", "1.52")
    @Volatile var lowestSupportedBuild: Long = System.getProperty("norronix.update.lowest.build", "1").toLong()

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
            val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { '=' in it }
                .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
            route(exchange.requestMethod, path, sent, query)
        } catch (e: Exception) {
            500 to obj("success" to false, "message" to (e.message ?: "stand-in error"))
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, sent: String, query: Map<String, String>): Pair<Int, JsonObject> = when {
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
        path.matches(Regex("/v1/sync/(favorites|history|settings|providers)/[^/]+")) -> sync(method, path.removePrefix("/v1/sync/"), sent, query)
        method == "POST" && path == "/v1/epg/refresh/category" -> refreshGuide(Json.parseToJsonElement(sent).jsonObject)
        method == "GET" && path.matches(Regex("/v1/epg/providers/[^/]+/categories/[^/]+")) -> readGuide(path, query)
        method == "GET" && path == "/v1/app-update" -> appUpdate(query.getValue("version"), query.getValue("build").toLong())
        else -> 404 to obj("success" to false, "message" to "Not found: $method $path")
    }

    private fun sync(method: String, key: String, sent: String, query: Map<String, String>): Pair<Int, JsonObject> {
        val kind = key.substringBefore('/')
        if (method == "POST") {
            synced[key] = Json.parseToJsonElement(sent).jsonObject
            return 200 to obj("success" to true)
        }
        val kept = synced[key] ?: JsonObject(mapOf(kind to if (kind == "settings") JsonObject(emptyMap()) else JsonArray(emptyList())))
        if (kind != "history" || query["include_deleted"] == "true") return 200 to kept
        return 200 to JsonObject(mapOf(kind to JsonArray(kept.getValue(kind).jsonArray.filter { "deleted_at" !in it.jsonObject })))
    }

    private fun refreshGuide(request: JsonObject): Pair<Int, JsonObject> {
        val credentials = request.getValue("credentials").jsonObject
        fun sent(o: JsonObject, key: String) = o[key]?.jsonPrimitive?.contentOrNull
        fun enc(key: String) = URLEncoder.encode(sent(credentials, key).orEmpty(), "UTF-8")
        // Stream ids by the guide's channel id, for the channels that name one.
        val streams = request.getValue("channels").jsonArray.map { it.jsonObject }.filter { sent(it, "epg_channel_id") != null }
            .groupBy({ sent(it, "epg_channel_id")!! }, { sent(it, "stream_id")!! })
        val xmltv = URI("${sent(credentials, "server_url")!!.trimEnd('/')}/xmltv.php?username=${enc("username")}&password=${enc("password")}")
            .toURL().openStream().use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
        val times = DateTimeFormatter.ofPattern("yyyyMMddHHmmss Z")
        val programmes = xmltv.getElementsByTagName("programme")
        val kept = mutableMapOf<String, MutableList<JsonObject>>()
        for (i in 0 until programmes.length) {
            val p = programmes.item(i) as Element
            fun text(tag: String) = p.getElementsByTagName(tag).item(0)?.textContent
            val programme = buildJsonObject {
                put("title", text("title"))
                put("start", OffsetDateTime.parse(p.getAttribute("start"), times).toEpochSecond())
                put("end", OffsetDateTime.parse(p.getAttribute("stop"), times).toEpochSecond())
                text("desc")?.let { put("summary", it) }
            }
            streams[p.getAttribute("channel")]?.forEach { kept.getOrPut(it) { mutableListOf() } += programme }
        }
        guides["${sent(request, "provider_id")}/${sent(request, "category_id")}"] = kept
        return 202 to obj("accepted" to true, "channels" to kept.size)
    }

    private fun readGuide(path: String, query: Map<String, String>): Pair<Int, JsonObject> {
        val key = path.removePrefix("/v1/epg/providers/").replace("/categories/", "/")
        val guide = guides[key] ?: return 404 to obj("success" to false, "message" to "No guide refreshed for $key")
        val from = query.getValue("from").toLong()
        val to = query.getValue("to").toLong()
        return 200 to buildJsonObject {
            putJsonObject("programs_by_channel") {
                guide.forEach { (stream, list) ->
                    put(stream, JsonArray(list.filter { it.getValue("end").jsonPrimitive.long > from && it.getValue("start").jsonPrimitive.long < to }))
                }
            }
        }
    }

    private fun appUpdate(version: String, build: Long): Pair<Int, JsonObject> {
        val installed = version.split('.').map { it.toIntOrNull() ?: 0 }
        val latest = latestVersion.split('.').map { it.toIntOrNull() ?: 0 }
        val older = (0 until maxOf(installed.size, latest.size)).map { installed.getOrElse(it) { 0 } - latest.getOrElse(it) { 0 } }
            .firstOrNull { it != 0 }?.let { it < 0 } ?: false
        val (status, title, message) = when {
            build < lowestSupportedBuild -> Triple("required", "Update required",
                "This version ($version, build $build) is no longer supported. Install NorroNix $latestVersion to keep watching.")
            older -> Triple("available", "Update available", "NorroNix $latestVersion is ready to install. This TV has $version.")
            else -> Triple("current", "NorroNix is up to date", "This TV has the latest version, $version.")
        }
        return 200 to obj("status" to status, "title" to title, "message" to message, "latest_version" to latestVersion,
            "update_url" to "https://www.tvapp.example/tv.apk")
    }

    private fun obj(vararg pairs: Pair<String, Any>) = JsonObject(pairs.associate { (k, v) ->
        k to when (v) {
            is Boolean -> JsonPrimitive(v)
            is Number -> JsonPrimitive(v)
            else -> JsonPrimitive(v.toString())
        }
    })
}
