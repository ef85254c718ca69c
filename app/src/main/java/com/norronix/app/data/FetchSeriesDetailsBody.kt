/*
 * Looks up the seasons of one series for a provider, choosing the source by the provider's kind.
 * For an M3U provider it reads a cached catalog snapshot from disk. For a Stalker provider it asks
 * the portal service. For an Xtream provider it calls the player API over HTTP and hands the body
 * to the Xtream parser. Any other kind, or a missing cache, store or response, yields an empty
 * list.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Season
import com.norronix.app.networking.StalkerPortalService

internal suspend fun DataRepository.fetchSeriesDetailsBody(provider: ProviderEntity, seriesID: String): List<Season> {
    if (provider.sourceKind.equals("m3u", ignoreCase = true)) {
        // The cache file is named by a digest of the provider id, so a missing cache directory or
        // a file not yet written both end in an empty list.
        val file = playlistCacheDirectory
            ?.let { java.io.File(it, com.norronix.app.models.CloudContentIdentity.digest(provider.id) + ".json") }
            ?.takeIf(java.io.File::exists)
            ?: return emptyList()
        // Unknown keys are ignored, so snapshot fields this model does not declare do not stop
        // decoding.
        val snapshot = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
            .decodeFromString(com.norronix.app.models.CatalogSnapshot.serializer(), file.readText())
        // The first series whose providerSeriesID matches is used; no match or null seasons both
        // give an empty list.
        return snapshot.series.firstOrNull { it.providerSeriesID == seriesID }?.seasons.orEmpty()
    }
    if (provider.sourceKind.equals("stalker", ignoreCase = true)) {
        // Without a credential store the portal cannot be queried, so the result is empty.
        val store = credentialStore ?: return emptyList()
        return StalkerPortalService(store, httpClient)
            .fetchSeriesDetails(provider.id, provider.endpoint, seriesID)
    }
    if (provider.sourceKind.lowercase() != "xtream") return emptyList()

    // Build base URL
    var baseUrl = provider.endpoint.trim()
    if (!baseUrl.startsWith("http")) baseUrl = "http://$baseUrl"
    // Only one trailing slash is removed, so the path join below does not double it.
    if (baseUrl.endsWith("/")) baseUrl = baseUrl.removeSuffix("/")

    // Build API URL
    val urlString = "$baseUrl/player_api.php?username=${urlEncode(provider.username.orEmpty())}&password=${urlEncode(provider.password.orEmpty())}&action=get_series_info&series_id=${urlEncode(seriesID)}"

    // Every exception here is logged and turned into an empty list, including the non-2xx case
    // thrown just below.
    return try {
        val request = okhttp3.Request.Builder().url(urlString).build()
        // use closes the response whether parsing succeeds or throws.
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw java.io.IOException("Catalog HTTP ${response.code}")
            }
            val body = response.body?.string() ?: ""
            // The normalized base URL and credentials are passed along with the body and provider
            // id.
            xtreamService.parseSeriesInfo(body, baseUrl, provider.username ?: "", provider.password ?: "", provider.id)
        }
    } catch (e: Exception) {
        android.util.Log.e("AkiData", "Error fetching series details", e)
        emptyList()
    }
}
