/*
 * Network checks for a provider, made as blocking OkHttp calls through the repository's client,
 * with each reply read according to the source kind. verifyProviderCheck answers yes or no before
 * a source is saved. checkProviderConnectionCheck turns a saved provider into a
 * ProviderConnectionCheckResult with a message. loadMovieExternalSubtitles refreshes one Xtream
 * movie's subtitles. All three rethrow coroutine cancellation and turn any other exception into a
 * negative result or a fallback rather than throwing.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService
import com.norronix.app.networking.XMLTVParser
import com.norronix.app.networking.XtreamResponseDecoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import okhttp3.Request

// The Xtream base URL as everywhere else: a scheme added when missing, one trailing slash removed.
private fun xtreamBase(endpoint: String): String =
    endpoint.trim().let { if (it.startsWith("http")) it else "http://$it" }.removeSuffix("/")

/**
 * Whether a source answers as its kind should before it is saved: an Xtream account with auth 1, an
 * M3U playlist, an XMLTV guide with content, or a Stalker portal that lists channels for the MAC.
 * Any failure counts as not verified.
 */
internal suspend fun verifyProviderCheck(
    kind: String,
    repository: DataRepository,
    endpoint: String,
    user: String?,
    pass: String?,
): Boolean = try {
    // A non-2xx reply gives null, and each branch below turns that into false through its == true
    // test. use closes the response on every path.
    fun get(url: String): String? = repository.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
        if (response.isSuccessful) response.body.string() else null
    }
    // The kind is lowercased, so "Xtream" and "XTREAM" both match. The M3U test skips leading
    // whitespace before the #EXTM3U header. An XMLTV reply with neither channels nor programmes
    // counts as not verified.
    when (kind.lowercase()) {
        "xtream" -> get("${xtreamBase(endpoint)}/player_api.php?username=${repository.urlEncode(user.orEmpty())}&password=${repository.urlEncode(pass.orEmpty())}")
            ?.let { XtreamResponseDecoder.decodeAuthStatus(it.toByteArray()).isAuthorized } == true
        "m3u" -> get(endpoint)?.trimStart()?.startsWith("#EXTM3U") == true
        "xmltv" -> get(endpoint)?.let { XMLTVParser().parse(it.byteInputStream()) }
            ?.let { it.channels.isNotEmpty() || it.programs.isNotEmpty() } == true
        "stalker" -> {
            // A Stalker check needs the credential store and a non-blank user. It builds its own
            // client whose SessionCachedDns resolves the portal host once for all requests of this
            // check.
            val store = repository.credentialStore
            store != null && !user.isNullOrBlank() && StalkerPortalService(
                store,
                repository.httpClient.newBuilder().dns(SessionCachedDns()).build(),
            ).verifyCredentials(endpoint, user)
        }
        else -> false
    }
} catch (error: CancellationException) {
    // Rethrown so that cancelling the coroutine ends the caller instead of being reported as an
    // unverified source.
    throw error
} catch (error: Exception) {
    android.util.Log.w("AkiData", "Source verification failed: ${error.message}")
    false
}

/**
 * The Sources status of one provider. A usable Xtream account gives "Active" with its active and
 * maximum connections; other kinds only report whether their endpoint answers.
 */
internal suspend fun checkProviderConnectionCheck(
    provider: ProviderEntity,
    repository: DataRepository,
): ProviderConnectionCheckResult = try {
    // A refusal returns isReachable false with a short message; only network or decoding
    // exceptions reach the catch below.
    when (provider.sourceKind.lowercase()) {
        "xtream" -> {
            val url = "${xtreamBase(provider.endpoint)}/player_api.php?username=${repository.urlEncode(provider.username.orEmpty())}&password=${repository.urlEncode(provider.password.orEmpty())}"
            repository.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val body = response.body.string()
                // The body is read even on a failed status, but auth stays null for a non-2xx
                // reply, which gives a message such as "HTTP 401".
                val auth = if (response.isSuccessful) XtreamResponseDecoder.decodeAuthStatus(body.toByteArray()) else null
                when {
                    auth == null -> ProviderConnectionCheckResult(false, message = "HTTP ${response.code}")
                    !auth.isAuthorized -> ProviderConnectionCheckResult(false, message = "Login refused")
                    auth.status != "active" -> ProviderConnectionCheckResult(false, message = "Account ${auth.status}")
                    else -> {
                        // user_info is parsed again from the same body for the connection counts.
                        // Malformed JSON or a missing object leaves userInfo null, and both counts
                        // then come from parseIntLike(null).
                        val userInfo = runCatching { Json.parseToJsonElement(body).jsonObject["user_info"]?.jsonObject }.getOrNull()
                        ProviderConnectionCheckResult(
                            isReachable = true,
                            activeConnections = XtreamResponseDecoder.parseIntLike(userInfo?.get("active_cons")),
                            maxConnections = XtreamResponseDecoder.parseIntLike(userInfo?.get("max_connections")),
                            message = "Active",
                        )
                    }
                }
            }
        }
        "stalker" -> {
            val store = repository.credentialStore
            val credentials = store?.loadStalkerCredentials(provider.id)
            if (store == null || credentials == null) {
                ProviderConnectionCheckResult(false, message = "Credentials unavailable")
            } else {
                // One handshake with maxRetries = 0. Its return value is not used, so finishing
                // without an exception means Reachable, and any exception becomes the Unreachable
                // result below. This call uses the repository's client directly, without
                // SessionCachedDns.
                StalkerPortalService(store, repository.httpClient).executeAction(
                    StalkerPortalService.normalizePortalEndpoint(provider.endpoint), credentials.macAddress, null, "stb", "handshake", maxRetries = 0,
                )
                ProviderConnectionCheckResult(true, message = "Reachable")
            }
        }
        else -> repository.httpClient.newCall(Request.Builder().url(provider.endpoint).build()).execute().use { response ->
            ProviderConnectionCheckResult(response.isSuccessful, message = if (response.isSuccessful) "Reachable" else "HTTP ${response.code}")
        }
    }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    ProviderConnectionCheckResult(false, message = "Unreachable: ${error.message}")
}

/**
 * Subtitles of an Xtream movie from get_vod_info; a movie of another kind, or a failed request,
 * keeps the subtitles it was listed with.
 */
internal suspend fun loadMovieExternalSubtitles(movie: Movie, repository: DataRepository): List<ExternalSubtitleSource> {
    // The movie belongs to the first provider whose id plus "-movie-" prefixes the movie id; for
    // example, provider "p1" owns "p1-movie-42". first() takes the provider list's current
    // emission.
    val provider = repository.dao.getAllProviders().first().firstOrNull { movie.id.startsWith("${it.id}-movie-") }
    if (provider == null || !provider.sourceKind.equals("xtream", ignoreCase = true)) return movie.externalSubtitles
    val url = "${xtreamBase(provider.endpoint)}/player_api.php?username=${repository.urlEncode(provider.username.orEmpty())}&password=${repository.urlEncode(provider.password.orEmpty())}" +
        "&action=get_vod_info&vod_id=${movie.providerMovieID}"
    return try {
        // An empty parsed list also falls back to the listed subtitles, so a reply without
        // subtitles never clears them.
        repository.httpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) movie.externalSubtitles
            else repository.xtreamService.parseVodExternalSubtitles(response.body.string()).ifEmpty { movie.externalSubtitles }
        }
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        movie.externalSubtitles
    }
}
