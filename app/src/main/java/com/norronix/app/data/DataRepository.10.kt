package com.norronix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.models.scopedCategoryID
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService
import com.norronix.app.security.ProviderCredentialStore
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Pulls provider catalogs over HTTP and writes them to the Room cache. Each provider also has a
 * flag in the "aki_catalog_state" preferences, and that flag is set only after a refresh
 * completes.
 */
class DataRepository(
    context: Context,
    private val startupCache: TVStartupLibraryCache? = null,
) {
    private companion object {
        private const val TAG = "AkiData"
        private const val CATALOG_TAG = "AkiCatalog"
    }
    /**
     * All requests share this client. The Stalker branch derives a client with newBuilder(), which
     * keeps this client's connection pool and dispatcher but swaps in its own DNS.
     */
    private val dao: AkiDao = AkiDatabase.getDatabase(context).akiDao()
    private val httpClient = OkHttpClient()

    private val credentialStore: ProviderCredentialStore? = ProviderCredentialStore(context)
    private val m3uService = M3UCatalogService()
    private val xtreamService = XtreamCatalogService()
    private val playlistCacheDirectory: File? = context.cacheDir.resolve("provider-playlists")
    private val catalogState: SharedPreferences? = context.getSharedPreferences(
        "aki_catalog_state",
        Context.MODE_PRIVATE,
    )

    /**
     * Fully refresh a provider's catalog from its source and save it to the database.
     */
    suspend fun refreshProvider(provider: ProviderEntity): CatalogSnapshot? = withContext(Dispatchers.IO) {
        // The startup cache is dropped before any network work, so it is rebuilt even if the
        // refresh later fails.
        startupCache?.invalidate()
        // The completion flag is cleared up front and written again only on success, so a refresh
        // that fails or is cancelled leaves the provider unmarked. commit() blocks, which is
        // acceptable on the IO dispatcher.
        catalogState?.edit()?.remove(provider.id)?.commit()
        val refreshStartedAt = System.currentTimeMillis()
        Log.i(CATALOG_TAG, "Refresh start provider=${provider.id} name=${provider.name} kind=${provider.sourceKind}")
        try {
            // Matching is case-insensitive, so "Xtream" and "XTREAM" take the same branch.
            val snapshot = when (provider.sourceKind.lowercase()) {
                "stalker" -> {
                    // Without a credential store this returns null straight away. The completion
                    // flag stays cleared and the refresh time is not updated.
                    val store = credentialStore ?: return@withContext null
                    // Move the provider's credentials into the credential store and clear the stored password.
                    if (store.loadStalkerCredentials(provider.id) == null) {
                        val username = provider.username
                        // Credentials are moved only when the store has none for this provider and
                        // the username is not blank. The database row then loses its password.
                        if (username != null && !username.isBlank()) {
                            store.saveStalkerCredentials(
                                provider.id,
                                StalkerDeviceCredentials(username, password = provider.password),
                            )
                            dao.updateProvider(provider.copy(password = null))
                        }
                    }

                    var liveCacheSaved = false
                    val savedCategoryIDs = mutableSetOf<String>()
                    val savedChannelIDs = mutableSetOf<String>()
                    StalkerPortalService(
                        store,
                        httpClient.newBuilder().dns(SessionCachedDns()).build(),
                    ).fetchCatalog(provider.id, provider.endpoint) { partial ->
                        val newCategories = partial.categories.filter { savedCategoryIDs.add(it.id) }
                        val newChannels = partial.channels.filter { savedChannelIDs.add(it.id) }
                        saveCatalogToCache(
                            provider.id,
                            CatalogSnapshot(
                                categories = newCategories,
                                channels = newChannels,
                            ),
                            includesLiveCategories = !liveCacheSaved,
                        )
                        // Only the first partial saves with includesLiveCategories set to true.
                        liveCacheSaved = true
                    }
                }
                "xtream" -> {
                    var endpoint = provider.endpoint.trim()
                    if (!endpoint.startsWith("http")) endpoint = "http://$endpoint"
                    if (endpoint.endsWith("/")) endpoint = endpoint.removeSuffix("/")
                    val fullEndpoint = "$endpoint/player_api.php?username=${provider.username}&password=${provider.password}"

                    // Auth Check: request failures count as failed authentication
                    Log.i(CATALOG_TAG, "Xtream auth start provider=${provider.id}")
                    val authorized = try {
                        httpClient.newCall(Request.Builder().url(fullEndpoint).build()).execute().use { resp ->
                            val body = resp.body?.string() ?: ""
                            Log.i(CATALOG_TAG, "Xtream auth complete provider=${provider.id} http=${resp.code} bytes=${body.length}")
                            // The HTTP status is not checked here. A body containing any of these
                            // three words counts as authorized.
                            body.contains("user_info") || body.contains("auth") || body.contains("server_info")
                        }
                    } catch (e: Exception) {
                        // Timeouts, DNS errors and malformed URLs all count as failed
                        // authentication and abort the refresh.
                        false
                    }
                    if (!authorized) {
                        Log.e(TAG, "Xtream Auth failed for ${provider.name}. Invalid credentials or provider is down.")
                        throw Exception("Authentication failed. Please check your credentials and URL.")
                    }

                    fun apiUrl(action: String) =
                        "$endpoint/player_api.php?username=${provider.username}&password=${provider.password}&action=$action"

                    val categories = mutableListOf<ChannelGroup>()
                    // Each call appends to the shared categories list, in the order live, VOD,
                    // series. A non-2xx response throws and aborts the whole refresh before
                    // anything is saved.
                    fun loadCategories(label: String, action: String, type: String?) {
                        Log.i(CATALOG_TAG, "$label fetch start provider=${provider.id}")
                        httpClient.newCall(Request.Builder().url(apiUrl(action)).build()).execute().use { categoryResp ->
                            val body = categoryResp.body?.string().orEmpty()
                            if (!categoryResp.isSuccessful) throw IOException("Category HTTP ${categoryResp.code}")
                            categories += if (type == null) {
                                xtreamService.parseCategories(body, provider.id)
                            } else {
                                xtreamService.parseCategories(body, provider.id, type)
                            }
                            Log.i(CATALOG_TAG, "$label fetch complete provider=${provider.id} http=${categoryResp.code} totalCategories=${categories.size} bytes=${body.length}")
                        }
                    }
                    loadCategories("Live categories", "get_live_categories", null)
                    loadCategories("VOD categories", "get_vod_categories", "movie")
                    loadCategories("Series categories", "get_series_categories", "series")

                    // Download Live Streams
                    Log.i(CATALOG_TAG, "Live streams fetch start provider=${provider.id}")
                    val response = try {
                        httpClient.newCall(Request.Builder().url(apiUrl("get_live_streams")).build()).execute().use { resp ->
                            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                            val inputStream = resp.body?.byteStream() ?: throw Exception("Empty body")
                            val channels = xtreamService.parseChannelsStream(inputStream, endpoint, provider.username ?: "", provider.password ?: "", provider.id)
                            Log.i(CATALOG_TAG, "Live streams fetch complete provider=${provider.id} http=${resp.code} channels=${channels.size}")
                            channels
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Live streams fetch failed: ${e.message}")
                        // The original exception type is replaced; only its message is carried
                        // forward.
                        throw Exception("Failed to fetch live streams: ${e.message}")
                    }
                    // Independent live save boundary: VOD/Series failures below must not lose live data.
                    saveCatalogToCache(
                        provider.id,
                        CatalogSnapshot(
                            categories = categories.distinctBy { it.id },
                            channels = response,
                        ),
                        includesLiveCategories = true,
                    )
                    // distinctBy keeps the first category for each id, so live categories win over
                    // VOD or series categories that share an id.
                    Log.i(CATALOG_TAG, "Live cache saved provider=${provider.id} channels=${response.size} categories=${categories.distinctBy { it.id }.size}")

                    // VOD and Series are parsed straight from the response stream.
                    Log.i(CATALOG_TAG, "VOD streams fetch start provider=${provider.id} full catalog")
                    val movies = try {
                        httpClient.newCall(Request.Builder().url(apiUrl("get_vod_streams")).build()).execute().use { vodResp ->
                            if (!vodResp.isSuccessful) throw IOException("Catalog HTTP ${vodResp.code}")
                            val inputStream = vodResp.body?.byteStream() ?: throw IOException("Empty catalog response")
                            // Int.MAX_VALUE removes any cap on the number of parsed items.
                            val movies = xtreamService.parseMoviesStream(inputStream, endpoint, provider.username ?: "", provider.password ?: "", provider.id, Int.MAX_VALUE)
                            Log.i(CATALOG_TAG, "VOD streams fetch complete provider=${provider.id} http=${vodResp.code} movies=${movies.size}")
                            movies
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "VOD streams fetch failed: ${e.message}")
                        // This catches Throwable and rethrows it, so cancellation still reaches
                        // the outer handler unchanged.
                        throw e
                    }
                    // An empty result leaves the previously cached movies in place instead of
                    // wiping them.
                    if (movies.isNotEmpty()) {
                        Log.i(CATALOG_TAG, "VOD cache save start provider=${provider.id} movies=${movies.size}")
                        dao.deleteMoviesByProvider(provider.id)
                        // Rows are inserted in batches of 500. For example, 1,234 movies make
                        // three inserts of 500, 500 and 234.
                        movies.chunked(500).forEach { chunk ->
                            dao.insertMovies(chunk.map { m ->
                                CachedMovieEntity(
                                    movieID = m.id,
                                    providerID = provider.id,
                                    providerMovieID = m.providerMovieID,
                                    title = m.name,
                                    categoryID = m.categoryID?.let { scopedCategoryID(provider.id, it) },
                                    streamURL = m.streamURL,
                                    posterURL = m.posterURL,
                                    backdropURL = m.backdropURL,
                                    synopsis = m.summary,
                                    releaseYear = m.year,
                                    rating = m.rating,
                                    genre = m.cast,
                                )
                            })
                        }
                        Log.i(CATALOG_TAG, "VOD cache save complete provider=${provider.id} movies=${movies.size}")
                    }

                    Log.i(CATALOG_TAG, "Series fetch start provider=${provider.id} full catalog")
                    val series = try {
                        httpClient.newCall(Request.Builder().url(apiUrl("get_series")).build()).execute().use { seriesResp ->
                            if (!seriesResp.isSuccessful) throw IOException("Catalog HTTP ${seriesResp.code}")
                            val inputStream = seriesResp.body?.byteStream() ?: throw IOException("Empty catalog response")
                            val series = xtreamService.parseSeriesStream(inputStream, provider.id, Int.MAX_VALUE)
                            Log.i(CATALOG_TAG, "Series fetch complete provider=${provider.id} http=${seriesResp.code} series=${series.size}")
                            series
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "Series streams fetch failed: ${e.message}")
                        throw e
                    }
                    // As with movies, an empty series list keeps the existing cached series.
                    if (series.isNotEmpty()) {
                        Log.i(CATALOG_TAG, "Series cache save start provider=${provider.id} series=${series.size}")
                        dao.deleteSeriesByProvider(provider.id)
                        series.chunked(500).forEach { chunk ->
                            dao.insertSeries(chunk.map { s ->
                                CachedSeriesEntity(
                                    seriesID = s.id,
                                    providerID = provider.id,
                                    providerSeriesID = s.providerSeriesID,
                                    title = s.name,
                                    categoryID = s.categoryID,
                                    posterURL = s.coverURL,
                                    synopsis = s.summary,
                                    genre = s.cast,
                                    firstAirYear = s.releaseDate,
                                    rating = s.rating,
                                )
                            })
                        }
                        Log.i(CATALOG_TAG, "Series cache save complete provider=${provider.id} series=${series.size}")
                    }

                    CatalogSnapshot(
                        categories = categories.distinctBy { it.id },
                        channels = response,
                        movies = movies,
                        series = series,
                    )
                }
                "m3u" -> {
                    Log.i(CATALOG_TAG, "M3U fetch start provider=${provider.id}")
                    httpClient.newCall(Request.Builder().url(provider.endpoint).build()).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("Playlist HTTP ${resp.code}")
                        val body = resp.body?.string() ?: throw IOException("Empty playlist response")
                        // Leading whitespace is tolerated. Anything else that does not begin with
                        // "#EXTM3U" is rejected before parsing.
                        if (!body.trimStart().startsWith("#EXTM3U")) throw IllegalArgumentException("Invalid playlist response")
                        Log.i(CATALOG_TAG, "M3U fetch complete provider=${provider.id} http=${resp.code} bytes=${body.length}")
                        m3uService.parseCatalog(body, provider.id).also { snapshot ->
                            playlistCacheDirectory?.let { directory ->
                                directory.mkdirs()
                                // The file name comes from a digest of the provider id, so each
                                // provider maps to one stable file.
                                val target = directory.resolve("${CloudContentIdentity.digest(provider.id)}.json")
                                // Writing to a temporary file and then renaming means a reader
                                // sees either the old file or the complete new one, never a
                                // half-written file.
                                val temporary = directory.resolve("${target.name}.tmp")
                                temporary.writeText(
                                    Json.encodeToString(
                                        CatalogSnapshot.serializer(),
                                        snapshot,
                                    ),
                                )
                                // A failed rename throws IllegalStateException. The outer handler
                                // turns that into a null result, even though the playlist parsed.
                                check(temporary.renameTo(target)) { "Playlist details could not be cached" }
                            }
                        }
                    }
                }
                else -> null
            }

            // Providers of an unknown kind produce a null snapshot here. They still get a new
            // refresh time and the completion flag.
            snapshot?.let { saveCatalogToCache(provider.id, it) }
            dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
            catalogState?.edit()?.putBoolean(provider.id, true)?.commit()
            Log.i(CATALOG_TAG, "Refresh complete provider=${provider.id} elapsedMs=${System.currentTimeMillis() - refreshStartedAt}")
            snapshot
        } catch (error: CancellationException) {
            throw error
        } catch (error: Throwable) {
            Log.e(TAG, "Error refreshing provider", error)
            Log.e(CATALOG_TAG, "Refresh failed provider=${provider.id} elapsedMs=${System.currentTimeMillis() - refreshStartedAt}", error)
            null
        }
    }

}
