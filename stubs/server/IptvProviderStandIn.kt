// Stand-in IPTV provider for the tests and the start command; it is not the real provider. It serves the small catalogue of
// iptv-catalogue.json (beside this file) on the JDK's HTTP server at 127.0.0.1, at the port it is given (0: any free port),
// as an Xtream Codes panel (player_api.php, get.php M3U playlist, xmltv.php guide, stream URLs) and as a Stalker portal
// (stalker_portal/server/load.php and portal.php). Every answer is computed from the data and the request; the guide is laid
// out around the current time. Streams answer with a short generated WAV tone; logos and subtitles are generated too.
package com.norronix.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import kotlin.math.sin
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class IptvProviderStandIn(
    private val requestedPort: Int = 0,
    catalogueFile: File = defaultCatalogueFile(),
) : AutoCloseable {
    private val data = Json.parseToJsonElement(catalogueFile.readText()).jsonObject
    private val account = data.getValue("account").jsonObject
    val username = account.str("username")
    val password = account.str("password")
    /** The one device MAC address the portal knows. */
    val mac = account.str("mac")
    val maxConnections = account.int("max_connections")
    /** Reported as user_info.active_cons; at maxConnections the streams and create_link refuse. A test may change it. */
    @Volatile var activeConnections = account.int("active_connections")
    /** Account expiry, epoch seconds (user_info.exp_date); past it the status is "Expired" and streams refuse. */
    @Volatile var expiresAt = now() + account.int("expires_in_days") * 86_400L
    private val zone = TimeZone.getTimeZone(account.str("timezone"))
    private val portalPageSize = account.int("stalker_page_size")

    private val liveCategories = data.list("live_categories")
    private val channels = data.list("channels")
    private val vodCategories = data.list("vod_categories")
    private val movies = data.list("movies")
    private val seriesCategories = data.list("series_categories")
    private val series = data.list("series")
    private val episodes = series.flatMap { show ->
        show.list("seasons").flatMap { season -> season.list("episodes").mapIndexed { i, ep -> Episode(show, season.int("number"), i + 1, ep) } }
    }

    private class Episode(val series: JsonObject, val season: Int, val number: Int, val data: JsonObject)
    private class Programme(val title: String, val description: String, val start: Long, val stop: Long)
    private class Reply(val code: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

    private var server: HttpServer? = null
    private var pool: ExecutorService? = null

    val port: Int get() = checkNotNull(server) { "IPTV stand-in not started" }.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"
    /** Xtream server URL as a user types it; player_api.php and the stream paths hang off it. */
    val xtreamUrl: String get() = baseUrl
    val m3uUrl: String get() = "$baseUrl/get.php?username=$username&password=$password&type=m3u_plus&output=ts"
    val xmltvUrl: String get() = "$baseUrl/xmltv.php?username=$username&password=$password"
    /** Portal URL as a user types it; the app normalises it to …/stalker_portal/server/load.php. */
    val stalkerPortalUrl: String get() = "$baseUrl/stalker_portal/c/"

    fun start(): IptvProviderStandIn {
        val threads = Executors.newFixedThreadPool(4) { r -> Thread(r, "iptv-stand-in").apply { isDaemon = true } }
        server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), requestedPort), 0).apply {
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

    fun liveUrl(streamId: String) = "$baseUrl/live/$username/$password/$streamId.ts"
    fun movieUrl(movie: JsonObject) = "$baseUrl/movie/$username/$password/${movie.str("id")}.${movie.str("ext")}"
    fun episodeUrl(episode: JsonObject) = "$baseUrl/series/$username/$password/${episode.str("id")}.${episode.str("ext")}"

    private fun answer(exchange: HttpExchange) {
        val reply = try {
            val path = exchange.requestURI.path
            val query = parseQuery(exchange.requestURI.rawQuery)
            val authorised = query["username"] == username && query["password"] == password
            when {
                path == "/player_api.php" -> json(playerApi(query, authorised))
                // The type and output parameters are not read, so every authorised request gets
                // the same extended playlist with .ts live links. Xtream Codes panels instead give
                // a plain list for type=m3u and switch live links to HLS when output asks for it.
                path == "/get.php" -> if (authorised) Reply(200, "audio/x-mpegurl", playlist().toByteArray()) else text(401, "")
                path == "/xmltv.php" -> if (authorised) Reply(200, "application/xml", xmltv().toByteArray()) else text(401, "")
                path == "/stalker_portal/server/load.php" || path == "/portal.php" -> json(portal(exchange, query))
                path.startsWith("/live/") || path.startsWith("/movie/") || path.startsWith("/series/") -> stream(exchange, path)
                path.startsWith("/images/") -> Reply(200, "image/png", png(path))
                path.startsWith("/subtitles/") -> subtitles(path)
                else -> text(404, "Not found")
            }
        } catch (e: Exception) {
            text(500, e.toString())
        }
        exchange.responseHeaders.add("Content-Type", reply.type)
        reply.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(reply.code, if (reply.body.isEmpty()) -1 else reply.body.size.toLong())
        exchange.responseBody.use { it.write(reply.body) }
    }

    // ---- Xtream Codes player API ----

    private fun playerApi(q: Map<String, String>, authorised: Boolean): JsonElement {
        // A panel answers wrong credentials with auth 0, whatever the action.
        if (!authorised) return obj("user_info" to obj("auth" to 0))
        val category = q["category_id"]?.takeIf { it.isNotEmpty() }
        val streamId = q["stream_id"]?.takeIf { it.isNotEmpty() }
        return when (q["action"].orEmpty()) {
            "" -> obj("user_info" to userInfo(), "server_info" to serverInfo())
            "get_live_categories" -> categories(liveCategories)
            "get_vod_categories" -> categories(vodCategories)
            "get_series_categories" -> categories(seriesCategories)
            "get_live_streams" -> j(channels.filter { category == null || it.str("category") == category }.map { ch ->
                obj("num" to channels.indexOf(ch) + 1, "name" to ch.str("name"), "stream_type" to "live", "stream_id" to ch.str("id").toInt(),
                    "stream_icon" to image("ch-${ch.str("id")}"), "epg_channel_id" to ch.str("tvg_id"), "added" to "1700000000",
                    "category_id" to ch.str("category"), "custom_sid" to "", "tv_archive" to 0, "direct_source" to "", "tv_archive_duration" to 0)
            })
            "get_vod_streams" -> j(movies.filter { category == null || it.str("category") == category }.map { m ->
                obj("num" to movies.indexOf(m) + 1, "name" to m.str("name"), "stream_type" to "movie", "stream_id" to m.str("id").toInt(),
                    "stream_icon" to image("movie-${m.str("id")}"), "rating" to m.str("rating"), "added" to "1700000000",
                    "category_id" to m.str("category"), "container_extension" to m.str("ext"), "plot" to m.str("plot"),
                    "year" to m.str("year"), "custom_sid" to "", "direct_source" to "")
            })
            "get_series" -> j(series.filter { category == null || it.str("category") == category }.map { s ->
                JsonObject(obj("num" to series.indexOf(s) + 1) + seriesInfo(s))
            })
            "get_series_info" -> series.firstOrNull { it.str("id") == q["series_id"] }?.let { s ->
                obj(
                    "seasons" to s.list("seasons").map { season ->
                        obj("season_number" to season.int("number"), "name" to "Season ${season.int("number")}", "episode_count" to season.list("episodes").size)
                    },
                    "info" to seriesInfo(s),
                    "episodes" to s.list("seasons").associate { season ->
                        season.int("number").toString() to episodes.filter { it.series == s && it.season == season.int("number") }.map { ep ->
                            obj("id" to ep.data.str("id"), "episode_num" to ep.number, "title" to ep.data.str("title"),
                                "container_extension" to ep.data.str("ext"), "season" to ep.season,
                                "info" to obj("plot" to ep.data.str("plot"), "movie_image" to image("episode-${ep.data.str("id")}")),
                                "subtitles" to subtitleList("episode", ep.data))
                        }
                    },
                )
            } ?: JsonArray(emptyList())
            "get_vod_info" -> movies.firstOrNull { it.str("id") == q["vod_id"] }?.let { m ->
                obj(
                    "info" to obj("name" to m.str("name"), "plot" to m.str("plot"), "cast" to m.str("cast"), "releasedate" to "${m.str("year")}-01-01",
                        "rating" to m.str("rating"), "duration_secs" to m.int("minutes") * 60, "movie_image" to image("movie-${m.str("id")}")),
                    "movie_data" to obj("stream_id" to m.str("id").toInt(), "name" to m.str("name"), "added" to "1700000000",
                        "category_id" to m.str("category"), "container_extension" to m.str("ext"), "custom_sid" to "", "direct_source" to "",
                        "subtitles" to subtitleList("movie", m)),
                )
            } ?: JsonArray(emptyList())
            "get_short_epg" -> channels.firstOrNull { it.str("id") == streamId }?.let { ch ->
                val limit = q["limit"]?.toIntOrNull() ?: 4
                obj("epg_listings" to guide(ch).filter { it.stop > now() }.take(limit).map { xtreamListing(ch, it) })
            } ?: obj("epg_listings" to emptyList<Any>())
            // With a stream id a panel lists that stream's day; the app asks without one and reads a table keyed by stream id.
            "get_simple_data_table" -> if (streamId != null) {
                obj("epg_listings" to channels.filter { it.str("id") == streamId }.flatMap { ch -> guide(ch).map { xtreamListing(ch, it) } })
            } else {
                JsonObject(channels.associate { ch -> ch.str("id") to obj("epg_listings" to guide(ch).map { xtreamListing(ch, it) }) })
            }
            else -> JsonArray(emptyList())
        }
    }

    private fun userInfo() = obj(
        "username" to username, "password" to password, "message" to "", "auth" to 1,
        "status" to if (expiresAt > now()) "Active" else "Expired", "exp_date" to expiresAt.toString(), "is_trial" to "0",
        "active_cons" to activeConnections.toString(), "created_at" to (now() - 365 * 86_400L).toString(),
        "max_connections" to maxConnections.toString(), "allowed_output_formats" to listOf("m3u8", "ts"),
    )

    private fun serverInfo() = now().let { now ->
        obj("url" to "127.0.0.1", "port" to port.toString(), "https_port" to "", "server_protocol" to "http", "rtmp_port" to "",
            "timezone" to zone.id, "timestamp_now" to now, "time_now" to format(now, "yyyy-MM-dd HH:mm:ss"), "process" to true)
    }

    private fun categories(list: List<JsonObject>) =
        j(list.map { obj("category_id" to it.str("id"), "category_name" to it.str("name"), "parent_id" to 0) })

    private fun seriesInfo(s: JsonObject) = obj(
        "name" to s.str("name"), "series_id" to s.str("id").toInt(), "cover" to image("series-${s.str("id")}"), "plot" to s.str("plot"),
        "cast" to s.str("cast"), "genre" to (seriesCategories.firstOrNull { it.str("id") == s.str("category") }?.str("name") ?: ""),
        "releaseDate" to "${s.str("year")}-01-01", "rating" to s.str("rating"), "category_id" to s.str("category"),
    )

    private fun subtitleList(kind: String, item: JsonObject) = item.getValue("subtitles").jsonArray.map { lang ->
        val code = lang.jsonPrimitive.content
        obj("url" to "$baseUrl/subtitles/$kind/${item.str("id")}/$code.vtt", "language" to code, "name" to code.uppercase(), "mime_type" to "text/vtt")
    }

    // Titles and descriptions come Base64-encoded, as panels send them.
    private fun xtreamListing(ch: JsonObject, p: Programme) = obj(
        "id" to "${ch.str("id")}${p.start}", "epg_id" to ch.str("id"), "title" to b64(p.title), "lang" to "en",
        "start" to format(p.start, "yyyy-MM-dd HH:mm:ss"), "end" to format(p.stop, "yyyy-MM-dd HH:mm:ss"),
        "description" to b64(p.description), "channel_id" to ch.str("tvg_id"),
        "start_timestamp" to p.start.toString(), "stop_timestamp" to p.stop.toString(),
        "now_playing" to if (p.start <= now() && now() < p.stop) 1 else 0, "has_archive" to 0,
    )

    // ---- M3U playlist and XMLTV guide ----

    private fun playlist() = buildString {
        append("#EXTM3U url-tvg=\"$xmltvUrl\"\n")
        fun entry(attrs: String, name: String, url: String) = append("#EXTINF:-1 $attrs,$name\n$url\n")
        channels.forEach { ch ->
            entry("tvg-id=\"${ch.str("tvg_id")}\" tvg-name=\"${ch.str("name")}\" tvg-logo=\"${image("ch-${ch.str("id")}")}\" " +
                "group-title=\"${nameOf(liveCategories, ch)}\"", ch.str("name"), liveUrl(ch.str("id")))
        }
        movies.forEach { m ->
            entry("tvg-id=\"\" tvg-name=\"${m.str("name")}\" tvg-logo=\"${image("movie-${m.str("id")}")}\" " +
                "group-title=\"${nameOf(vodCategories, m)}\" media-type=\"movie\"", m.str("name"), movieUrl(m))
        }
        episodes.forEach { ep ->
            val name = "${ep.series.str("name")} S%02dE%02d".format(ep.season, ep.number)
            entry("tvg-id=\"\" tvg-name=\"$name\" tvg-logo=\"${image("series-${ep.series.str("id")}")}\" " +
                "group-title=\"${nameOf(seriesCategories, ep.series)}\" media-type=\"episode\" series-title=\"${ep.series.str("name")}\" " +
                "season-number=\"${ep.season}\" episode-number=\"${ep.number}\"", name, episodeUrl(ep.data))
        }
    }

    private fun xmltv() = buildString {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"NorroNix IPTV stand-in\">\n")
        channels.forEach { ch ->
            append("  <channel id=\"${esc(ch.str("tvg_id"))}\"><display-name>${esc(ch.str("name"))}</display-name>")
            append("<icon src=\"${esc(image("ch-${ch.str("id")}"))}\"/></channel>\n")
        }
        channels.forEach { ch ->
            guide(ch).forEach { p ->
                append("  <programme start=\"${format(p.start, "yyyyMMddHHmmss Z")}\" stop=\"${format(p.stop, "yyyyMMddHHmmss Z")}\" ")
                append("channel=\"${esc(ch.str("tvg_id"))}\"><title lang=\"en\">${esc(p.title)}</title>")
                append("<desc lang=\"en\">${esc(p.description)}</desc></programme>\n")
            }
        }
        append("</tv>\n")
    }

    // ---- Stalker portal ----

    private fun portal(exchange: HttpExchange, q: Map<String, String>): JsonElement {
        val cookies = exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .map { it.trim().split('=', limit = 2) }.filter { it.size == 2 }
            .associate { (k, v) -> k to URLDecoder.decode(v, Charsets.UTF_8) }
        val deviceMac = cookies["mac"].orEmpty()
        val type = q["type"].orEmpty()
        val action = q["action"].orEmpty()
        // The handshake gives any device a session token; the MAC is checked on every later call.
        if (type == "stb" && action == "handshake") return obj("js" to obj("token" to token(deviceMac), "random" to sha256("random|$deviceMac").take(40)))
        val sentToken = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim() ?: cookies["st_t"]
        // An unknown device, or a call without its session token, gets an empty answer: no genres, channels or titles.
        if (!deviceMac.equals(mac, ignoreCase = true) || sentToken != token(deviceMac)) {
            return obj("js" to emptyList<Any>(), "text" to "Authorization failed.")
        }
        val category = q["category"]?.takeIf { it.isNotEmpty() && it != "*" }
        return when ("$type/$action") {
            "stb/get_profile" -> obj("js" to obj("id" to 1, "name" to username, "mac" to mac, "status" to 0, "token" to sentToken,
                "expire_billing_date" to format(expiresAt, "yyyy-MM-dd HH:mm:ss")))
            "itv/get_genres" -> obj("js" to portalCategories(liveCategories))
            "vod/get_categories" -> obj("js" to portalCategories(vodCategories))
            "series/get_categories" -> obj("js" to portalCategories(seriesCategories))
            "itv/get_all_channels" -> obj("js" to obj("total_items" to channels.size, "max_page_items" to channels.size, "selected_item" to 0,
                "cur_page" to 0, "data" to channels.mapIndexed { i, ch ->
                    obj("id" to ch.str("id"), "name" to ch.str("name"), "number" to (i + 1).toString(), "cmd" to "ffrt http://localhost/ch/${ch.str("id")}_",
                        "tv_genre_id" to ch.str("category"), "logo" to image("ch-${ch.str("id")}"), "xmltv_id" to ch.str("tvg_id"), "use_http_tmp_link" to "1")
                }))
            "vod/get_ordered_list" -> page(movies.filter { category == null || it.str("category") == category }.map { m ->
                obj("id" to m.str("id"), "name" to m.str("name"), "category_id" to m.str("category"), "screenshot_uri" to image("movie-${m.str("id")}"),
                    "cmd" to "/media/${m.str("id")}.mpg", "description" to m.str("plot"), "year" to m.str("year"), "rating_imdb" to m.str("rating"),
                    "actors" to m.str("cast"), "time" to m.int("minutes"))
            }, q)
            // With movie_id this lists the seasons of one series ("<series>:<season>", episode numbers in "series"), as portals do.
            "series/get_ordered_list" -> q["movie_id"]?.takeIf { it.isNotEmpty() }?.let { id ->
                page(series.filter { it.str("id") == id }.flatMap { s ->
                    s.list("seasons").map { season ->
                        obj("id" to "$id:${season.int("number")}", "name" to "Season ${season.int("number")}",
                            "series" to season.list("episodes").indices.map { it + 1 }, "cmd" to "/media/series/$id/${season.int("number")}.mpg")
                    }
                }, q)
            } ?: page(series.filter { category == null || it.str("category") == category }.map { s ->
                obj("id" to s.str("id"), "name" to s.str("name"), "category_id" to s.str("category"), "screenshot_uri" to image("series-${s.str("id")}"),
                    "description" to s.str("plot"), "year" to s.str("year"), "rating_imdb" to s.str("rating"), "actors" to s.str("cast"), "is_series" to "1")
            }, q)
            "series/get_episodes" -> obj("js" to episodes.filter { it.series.str("id") == (q["series_id"] ?: q["movie_id"]) }.map { ep ->
                obj("id" to ep.data.str("id"), "name" to ep.data.str("title"), "season" to ep.season, "episode" to ep.number,
                    "cmd" to "/media/episode/${ep.data.str("id")}.mpg", "description" to ep.data.str("plot"))
            })
            "itv/get_short_epg" -> channels.firstOrNull { it.str("id") == q["ch_id"] }?.let { ch ->
                obj("js" to guide(ch).filter { it.stop > now() }.take(q["size"]?.toIntOrNull() ?: 10).map { p ->
                    obj("id" to "${ch.str("id")}${p.start}", "ch_id" to ch.str("id"), "time" to format(p.start, "yyyy-MM-dd HH:mm:ss"),
                        "time_to" to format(p.stop, "yyyy-MM-dd HH:mm:ss"), "duration" to p.stop - p.start, "name" to p.title, "descr" to p.description,
                        "real_id" to "${ch.str("id")}_${p.start}", "start_timestamp" to p.start, "stop_timestamp" to p.stop)
                })
            } ?: obj("js" to emptyList<Any>())
            "itv/create_link", "vod/create_link" -> createLink(type, q)
            else -> obj("js" to emptyList<Any>())
        }
    }

    private fun portalCategories(list: List<JsonObject>) =
        listOf(obj("id" to "*", "title" to "All", "alias" to "*")) + list.map { obj("id" to it.str("id"), "title" to it.str("name"), "alias" to it.str("name").lowercase()) }

    // The portal keeps its own page size and ignores the one asked for; p counts from 1.
    private fun page(rows: List<JsonObject>, q: Map<String, String>): JsonObject {
        val p = (q["p"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        return obj("js" to obj("total_items" to rows.size, "max_page_items" to portalPageSize, "selected_item" to 0, "cur_page" to p,
            "data" to rows.drop((p - 1) * portalPageSize).take(portalPageSize)))
    }

    private fun createLink(type: String, q: Map<String, String>): JsonObject {
        if (activeConnections >= maxConnections) return obj("js" to obj("id" to 0, "cmd" to "", "error" to "Maximum connections reached"))
        val cmd = q["cmd"].orEmpty()
        fun episode(id: String?) = episodes.firstOrNull { it.data.str("id") == id }
        val url = if (type == "itv") {
            Regex("/ch/([^_/]+)").find(cmd)?.groupValues?.get(1)?.takeIf { id -> channels.any { it.str("id") == id } }?.let(::liveUrl)
        } else {
            Regex("/media/episode/(\\w+)").find(cmd)?.let { episode(it.groupValues[1]) }?.let { episodeUrl(it.data) }
                ?: Regex("/media/series/(\\w+)/(\\d+)").find(cmd)?.let { m ->
                    episodes.firstOrNull { it.series.str("id") == m.groupValues[1] && it.season == m.groupValues[2].toInt() && it.number.toString() == q["series"] }
                }?.let { episodeUrl(it.data) }
                ?: Regex("/media/(\\w+)\\.").find(cmd)?.let { m -> movies.firstOrNull { it.str("id") == m.groupValues[1] } }?.let(::movieUrl)
        }
        return if (url == null) obj("js" to obj("id" to 0, "cmd" to "", "error" to "nothing_to_play"))
        else obj("js" to obj("id" to url.substringAfterLast('/').substringBefore('.'), "cmd" to "ffmpeg $url"))
    }

    private fun token(deviceMac: String) = sha256("norronix-stand-in|${deviceMac.uppercase()}").take(32).uppercase()

    // ---- Streams, logos, subtitles ----

    private fun stream(exchange: HttpExchange, path: String): Reply {
        val parts = path.trim('/').split('/')
        if (parts.size != 4) return text(404, "Not found")
        val (kind, user, pass, file) = parts
        if (user != username || pass != password) return text(401, "Unauthorized")
        val id = file.substringBefore('.')
        val known = when (kind) {
            "live" -> channels.any { it.str("id") == id }
            "movie" -> movies.any { it.str("id") == id }
            else -> episodes.any { it.data.str("id") == id }
        }
        if (!known) return text(404, "Not found")
        // Nothing here raises activeConnections while a stream is served, so only a test that sets
        // it reaches the limit, whereas a panel counts each open stream in active_cons.
        if (activeConnections >= maxConnections || expiresAt <= now()) return text(403, "Maximum connections reached")
        // One second of a quiet tone: a WAV that ExoPlayer's extractors open whatever the URL's extension.
        val wav = tone()
        // Only the bytes=start-end and bytes=start- forms are read. A suffix range such as
        // bytes=-500 does not match and gets the whole tone with 200, where HTTP range rules would
        // send the last 500 bytes.
        val range = Regex("bytes=(\\d+)-(\\d*)").find(exchange.requestHeaders.getFirst("Range").orEmpty())
        if (range != null) {
            val from = range.groupValues[1].toInt().coerceAtMost(wav.size)
            val to = range.groupValues[2].toIntOrNull()?.coerceAtMost(wav.size - 1) ?: (wav.size - 1)
            return Reply(206, "audio/wav", wav.copyOfRange(from, to + 1), mapOf("Content-Range" to "bytes $from-$to/${wav.size}", "Accept-Ranges" to "bytes"))
        }
        return Reply(200, "audio/wav", wav, mapOf("Accept-Ranges" to "bytes"))
    }

    private fun tone(rate: Int = 8000): ByteArray {
        val samples = ShortArray(rate) { i -> (3000 * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort() }
        return ByteBuffer.allocate(44 + samples.size * 2).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt(36 + samples.size * 2); put("WAVE".toByteArray())
            put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1); putInt(rate); putInt(rate * 2); putShort(2); putShort(16)
            put("data".toByteArray()); putInt(samples.size * 2)
            samples.forEach { putShort(it) }
        }.array()
    }

    private fun png(path: String): ByteArray {
        val image = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        val graphics = image.createGraphics()
        graphics.color = Color(path.hashCode() and 0xFFFFFF)
        graphics.fillRect(0, 0, 16, 16)
        graphics.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    // /subtitles/<movie|episode>/<id>/<lang>.vtt
    private fun subtitles(path: String): Reply {
        val parts = path.trim('/').split('/')
        val item = if (parts.getOrNull(1) == "movie") movies.firstOrNull { it.str("id") == parts.getOrNull(2) }
        else episodes.firstOrNull { it.data.str("id") == parts.getOrNull(2) }?.data
        val lang = parts.getOrNull(3)?.removeSuffix(".vtt")
        if (item == null || item.getValue("subtitles").jsonArray.none { it.jsonPrimitive.content == lang }) return text(404, "Not found")
        val title = item.opt("name") ?: item.str("title")
        return Reply(200, "text/vtt", "WEBVTT\n\n00:00.000 --> 00:01.000\n$title ($lang)\n".toByteArray())
    }

    // ---- helpers ----

    private fun image(name: String) = "$baseUrl/images/$name.png"
    private fun nameOf(categories: List<JsonObject>, item: JsonObject) = categories.first { it.str("id") == item.str("category") }.str("name")

    private fun guide(ch: JsonObject): List<Programme> {
        // From two hours before the current hour, the channel's programmes in turn, for twelve hours.
        val list = ch.list("programmes")
        var start = now() / 3600 * 3600 - 2 * 3600
        val end = start + 12 * 3600
        val result = mutableListOf<Programme>()
        while (start < end) {
            val p = list[result.size % list.size]
            result += Programme(p.str("title"), p.str("description"), start, start + p.int("minutes") * 60L)
            start += p.int("minutes") * 60L
        }
        return result
    }

    private fun format(epochSeconds: Long, pattern: String) =
        SimpleDateFormat(pattern, Locale.US).apply { timeZone = zone }.format(Date(epochSeconds * 1000))

    private fun json(body: JsonElement) = Reply(200, "application/json", body.toString().toByteArray())
    private fun text(code: Int, body: String) = Reply(code, "text/plain", body.toByteArray())

    companion object {
        /** iptv-catalogue.json in stubs/server, found from the repository root or from app/ (the test run's directory). */
        fun defaultCatalogueFile(): File {
            val dir = File(System.getProperty("user.dir"))
            return listOf("stubs/server/iptv-catalogue.json", "../stubs/server/iptv-catalogue.json").map { File(dir, it) }
                .firstOrNull(File::isFile) ?: error("stubs/server/iptv-catalogue.json not found from $dir")
        }

        private fun now() = System.currentTimeMillis() / 1000
        private fun b64(s: String) = Base64.getEncoder().encodeToString(s.toByteArray())
        private fun sha256(s: String) = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

        private fun parseQuery(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').let { k -> URLDecoder.decode(k, Charsets.UTF_8) } to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

        private fun JsonObject.str(key: String) = getValue(key).jsonPrimitive.content
        private fun JsonObject.opt(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull
        private fun JsonObject.int(key: String) = getValue(key).jsonPrimitive.int
        private fun JsonObject.list(key: String) = get(key)?.jsonArray?.map { it.jsonObject }.orEmpty()

        private fun j(value: Any?): JsonElement = when (value) {
            null -> JsonNull
            is JsonElement -> value
            is String -> JsonPrimitive(value)
            is Number -> JsonPrimitive(value)
            is Boolean -> JsonPrimitive(value)
            is Map<*, *> -> JsonObject(value.entries.associate { it.key.toString() to j(it.value) })
            is Iterable<*> -> JsonArray(value.map(::j))
            else -> JsonPrimitive(value.toString())
        }

        private fun obj(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { it.first to j(it.second) })
    }
}

/** Runs the stand-in on its own: `[port] [catalogue.json]`. */
fun main(args: Array<String>) {
    val standIn = IptvProviderStandIn(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.let(::File) ?: IptvProviderStandIn.defaultCatalogueFile()).start()
    println("IPTV provider stand-in: Xtream ${standIn.xtreamUrl} (user ${standIn.username}, password ${standIn.password}), " +
        "M3U ${standIn.m3uUrl}, XMLTV ${standIn.xmltvUrl}, Stalker ${standIn.stalkerPortalUrl} (MAC ${standIn.mac})")
    Thread.currentThread().join()
}
