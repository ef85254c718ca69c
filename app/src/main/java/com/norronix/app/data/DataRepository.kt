/*
 * Keeps the app's provider catalogs, favorites, playback history and settings in Room, and syncs
 * them with a cloud API over HTTP. refreshProvider fetches a provider's catalog according to its
 * source kind and writes it through saveCatalogToCache, which bumps "cache_revision"; on success
 * it sets the provider's completion flag in catalogState. startupCatalogKey turns that state into
 * a signature, and loadPreparedLibrary uses it either to return the prepared library from the
 * on-disk startup cache or to rebuild it from Room and persist it; startupLibraryMutex serializes
 * the load and persist paths. The cloud sync methods translate between local IDs and
 * provider-independent cloud IDs with cloudContentID and localHistoryID. Uploads and downloads are
 * reconciled through syncState markers: "provider_" keys mark unsent provider edits and
 * "history_removed_" keys hold deletion tombstones.
 */
package com.norronix.app.data

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import androidx.core.content.edit
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SeriesFavoriteEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.models.scopedCategoryID
import com.norronix.app.networking.SessionCachedDns
import com.norronix.app.networking.StalkerPortalService
import com.norronix.app.security.ProviderCredentialStore
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Only dao is required. Without a context, playlistCacheDirectory, catalogState, syncState and
 * startupCache are null. Then hasCompleteCatalog returns false, the dirty markers and tombstones
 * are not kept, and the prepared library is never read from or written to disk.
 */
class DataRepository(
    internal val dao: AkiDao,
    internal val credentialStore: ProviderCredentialStore? = null,
    context: Context? = null
) {
    /**
     * One client is shared by every request here, with 60-second connect, read and write timeouts.
     * The Stalker refresh derives its own client from it through newBuilder, so it inherits these
     * settings and only adds its own DNS.
     */
    internal val httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(60L, TimeUnit.SECONDS)
        .readTimeout(60L, TimeUnit.SECONDS)
        .writeTimeout(60L, TimeUnit.SECONDS)
        .addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
        })
        .build()
    private val m3uService = M3UCatalogService()
    internal val xtreamService: XtreamCatalogService = XtreamCatalogService()
    /**
     * M3U refreshes write their parsed snapshot here as JSON, named after
     * CloudContentIdentity.digest of the provider id.
     */
    internal val playlistCacheDirectory: File? = context?.applicationContext?.filesDir?.let { File(it, "playlist_catalogs") }
    /**
     * Holds one boolean per provider id (catalog complete) plus the long "cache_revision". Both go
     * into startupCatalogKey, and any edit here makes startupCatalogChanges emit.
     */
    internal val catalogState = context?.applicationContext?.getSharedPreferences("complete_catalog_v2", Context.MODE_PRIVATE)
    /**
     * Holds "provider_<id>" dirty markers, whose values are random UUIDs, and
     * "history_removed_<cloudID>" JSON tombstones waiting to be pushed.
     */
    private val syncState = context?.applicationContext?.getSharedPreferences("cloud_sync_state", Context.MODE_PRIVATE)
    /**
     * The prepared library file lives in noBackupFilesDir, so it is not part of device backups and
     * can be rebuilt from Room at any time.
     */
    private val startupCache = context?.applicationContext?.noBackupFilesDir?.let {
        TVStartupLibraryCache(java.io.File(it, "prepared-tv-library-v1.bin"))
    }
    /**
     * Held by both loadPreparedLibrary and persistPreparedLibrary, so reading the cache, comparing
     * signatures, writing the file and updating persistedStartupSignature happen as one step per
     * call.
     */
    private val startupLibraryMutex = Mutex()
    /**
     * Signature of the library last written, or last read in a current-format file.
     * persistPreparedLibrary uses it to skip rewriting identical content unless forced.
     */
    private var persistedStartupSignature: String? = null

    /**
     * The marker is a fresh UUID rather than a flag. pushProvidersToCloud can then tell whether
     * the provider was edited again while its upload was in flight, because it only removes a
     * marker whose value still equals the one it snapshotted.
     */
    internal fun markProviderDirty(id: String) {
        syncState?.edit()?.putString("provider_$id", java.util.UUID.randomUUID().toString())?.apply()
    }

    /**
     * Only the presence of the key matters, not its value. pullProvidersFromCloud skips remote
     * changes for any provider reported dirty here, so unsent local edits are not overwritten.
     */
    private fun isProviderDirty(id: String): Boolean = syncState?.contains("provider_$id") == true

    // Emits once on collection and again whenever the catalog state preferences change.
    fun startupCatalogChanges(): Flow<Unit> = callbackFlow {
        // The listener ignores which key changed, so any catalogState write emits, including a
        // flag removal or a revision bump.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> trySend(Unit) }
        catalogState?.registerOnSharedPreferenceChangeListener(listener)
        // The initial emission gives each collector a value right away, without waiting for a
        // preference change.
        trySend(Unit)
        // When collection stops, the listener is handed to StartupCatalogChangesUnregister. The
        // conflate applied to the builder collapses a burst of preference writes into one pending
        // emission for a slow collector.
        awaitClose(StartupCatalogChangesUnregister(this@DataRepository, listener))
    }.conflate()

    /**
     * Builds a string that changes whenever the revision, a source's kind, its refresh time or its
     * completion flag changes. Sources are sorted before joining, so the same set in any order
     * yields the same key. For example, revision 42 and one provider p1 of kind xtream, refreshed
     * at 1000 and complete, give "42|p1:xtream:1000:true". With no catalogState the revision part
     * is the text "null".
     */
    fun startupCatalogKey(sources: List<ProviderEntity>): String {
        val revision = catalogState?.getLong("cache_revision", 0L)
        val sourceKey = sources.sortedWith(StartupCatalogKeyComparator()).joinToString("|") {
            "${it.id}:${it.sourceKind}:${it.lastRefreshedAt}:${hasCompleteCatalog(it.id)}"
        }
        return "$revision|$sourceKey"
    }

    suspend fun loadPreparedLibrary(
        sources: List<ProviderEntity>,
        persist: Boolean = true,
    ): PreparedTVLibrary = withContext(Dispatchers.IO) {
        startupLibraryMutex.withLock {
            // An empty source list returns an empty library without touching the mutex-protected
            // cache or Room.
            if (sources.isEmpty()) return@withContext PreparedTVLibrary(
                emptyList(),
                emptyList(),
                emptyList(),
                emptyList(),
                emptyMap(),
            )
            val signature = startupCatalogKey(sources)
            // XMLTV sources have no catalog, so they count as complete. Every other source needs
            // both a refresh time and its completion flag. Only a fully complete set is read from,
            // or written to, the prepared cache.
            val complete = sources.all { it.sourceKind == "xmltv" || (it.lastRefreshedAt != null && hasCompleteCatalog(it.id)) }
            if (complete && startupCache != null) {
                // The signature is passed to the cache read, and a non-null result is taken as a
                // hit for the current provider state.
                val compatible = startupCache.read(signature, true)
                if (compatible != null) {
                    // The signature is recorded only when the file was in format version 2 or
                    // later. After a read from an older file, the next persistPreparedLibrary for
                    // the same signature still rewrites it.
                    persistedStartupSignature = signature.takeIf { startupCache.lastReadVersion >= 2 }
                    Log.i(
                        "AkiStartupTiming",
                        "prepared_cache=hit channels=${compatible.channels.size} movies=${compatible.movies.size} series=${compatible.series.size}",
                    )
                    return@withContext compatible
                }
            }
            // On a miss the remembered signature is cleared, so a later persist call is not
            // skipped as a duplicate.
            persistedStartupSignature = null
            Log.i("AkiStartupTiming", "prepared_cache=miss rebuilding_from_room")
            // A hash set gives the four Room readers constant-time membership checks on provider
            // ids.
            val providerIds = sources.map { it.id }.toHashSet()
            val startedAt = SystemClock.elapsedRealtime()
            // All four reads are started before any await, so they run concurrently within this IO
            // scope. Awaiting them in order only fixes the order in which the results are
            // collected.
            val channelRead = async { readActiveChannels(providerIds) }
            val movieRead = async { readActiveMovies(providerIds) }
            val seriesRead = async { readActiveSeries(providerIds) }
            val groupRead = async { readActiveGroups(providerIds) }
            val channelList = channelRead.await()
            val movieList = movieRead.await()
            val seriesList = seriesRead.await()
            val groupList = groupRead.await()
            Log.i("AkiStartupTiming", "prepared_cache_room_read_ms=${SystemClock.elapsedRealtime() - startedAt}")
            // Building the library is CPU work, so it moves to the Default dispatcher while the IO
            // thread is released.
            val preparedLibrary = withContext(Dispatchers.Default) {
                buildPreparedLibrary(channelList, movieList, seriesList, groupList)
            }
            // If the caller was cancelled during the build, this throws before anything is
            // written, so a cancelled load leaves the cache file untouched.
            currentCoroutineContext().ensureActive()
            // Providers may change while Room is being read or while the
            // off-main-thread build runs. Persist only if the database
            // signature is unchanged after the build.
            if (persist && complete) {
                // Providers are read again after the build. The library is stored only if the
                // signature computed at the start still matches the current database, so a
                // provider edited mid-build does not get a stale library saved under its new
                // state.
                val currentProviders = dao.getAllProviders().first()
                if (signature == startupCatalogKey(currentProviders)) {
                    writePreparedLibrary(signature, preparedLibrary)
                }
            }
            preparedLibrary
        }
    }

    /**
     * Stores a library built elsewhere. It writes only when the given sources still match the
     * database signature and every non-XMLTV provider in the database is refreshed and complete.
     * Unless force is set, a write is also skipped when this signature was already persisted.
     */
    suspend fun persistPreparedLibrary(
        sources: List<ProviderEntity>,
        library: PreparedTVLibrary,
        force: Boolean = false,
    ) {
        withContext(Dispatchers.IO) {
            startupLibraryMutex.withLock {
                val signature = startupCatalogKey(sources)
                val currentProviders = dao.getAllProviders().first()
                // Returning from withContext leaves the withLock block as well, so the mutex is
                // released on every early exit.
                if (signature != startupCatalogKey(currentProviders)) return@withContext
                if (currentProviders.any {
                        it.sourceKind != "xmltv" &&
                            (it.lastRefreshedAt == null || !hasCompleteCatalog(it.id))
                    }
                ) {
                    return@withContext
                }
                if (!force && persistedStartupSignature == signature) return@withContext
                writePreparedLibrary(signature, library)
            }
        }
    }

    /**
     * Write failures are logged and swallowed. persistedStartupSignature is set only after write
     * returns, so a failed write is attempted again on the next persist call. When there is no
     * startup cache, the signature is still recorded and nothing is written.
     */
    private fun writePreparedLibrary(
        signature: String,
        library: PreparedTVLibrary,
    ) {
        try {
            startupCache?.write(signature, library)
            persistedStartupSignature = signature
            Log.i("AkiStartupTiming", "prepared_cache_saved")
        } catch (e: Exception) {
            Log.w("AkiStartupTiming", "prepared_cache_write_failed")
        }
    }

    /**
     * Only summary and cast come from the cached row. Every other field of the argument is kept,
     * and the argument is returned unchanged when no row exists for its id.
     */
    suspend fun movieDetailsFromCache(movie: Movie): Movie {
        return withContext(Dispatchers.IO) {
            dao.getCachedMovieByID(movie.id)?.let { cached ->
                movie.copy(summary = cached.summary, cast = cached.cast)
            } ?: movie
        }
    }

    /**
     * Same merge as for movies: summary and cast from the cached series row, otherwise the series
     * is returned as given.
     */
    suspend fun seriesDetailsFromCache(series: Series): Series {
        return withContext(Dispatchers.IO) {
            dao.getCachedSeriesByID(series.id)?.let { cached ->
                series.copy(summary = cached.summary, cast = cached.cast)
            } ?: series
        }
    }

    /**
     * A provider counts as complete only after refreshProvider, or an earlier run, wrote true
     * under its id. A missing key, a removed key or a missing preferences store all yield false.
     */
    fun hasCompleteCatalog(providerID: String): Boolean {
        val state = catalogState ?: return false
        return state.getBoolean(providerID, false)
    }

    fun getProviders(): Flow<List<ProviderEntity>> = dao.getAllProviders()
    /**
     * Surrounding spaces and trailing slashes are removed before "/v1" is appended once. A
     * configured base ending in "/v1/" becomes ".../v1", and one ending in "/api" becomes
     * ".../api/v1".
     */
    internal fun apiV1BaseURL(): String {
        val trimmed = com.norronix.app.BuildConfig.AKI_API_BASE_URL.trim().trimEnd('/')
        return if (trimmed.endsWith("/v1")) trimmed else "$trimmed/v1"
    }

    /**
     * Uses form encoding, so for example a space in a username becomes "+" and "&" becomes "%26"
     * in the query string.
     */
    internal fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    /**
     * Returns the whole-hour offset of an Xtream server's wall clock. A missing provider, a
     * non-Xtream source, missing fields or any request or parse error all yield 0.
     */
    suspend fun detectProviderEpgOffset(providerID: String): Int = withContext(Dispatchers.IO) {
        val provider = dao.getProviderById(providerID) ?: return@withContext 0
        
        if (provider.sourceKind != "xtream") return@withContext 0
        
        try {
            val base = provider.endpoint.trim().let { e -> 
                val withProto = if (e.startsWith("http")) e else "http://$e"
                if (withProto.endsWith("/")) withProto.removeSuffix("/") else withProto
            }
            val url = "$base/player_api.php?username=${urlEncode(provider.username.orEmpty())}&password=${urlEncode(provider.password.orEmpty())}"
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                // A separate parser ignores unknown keys, because the response carries many fields
                // besides server_info.
                val json = Json { ignoreUnknownKeys = true }
                val root = json.parseToJsonElement(body).jsonObject
                val serverInfo = root["server_info"]?.jsonObject
                
                // timestamp_now is read as an epoch number, and time_now as a "yyyy-MM-dd
                // HH:mm:ss" string that is parsed as if it were UTC. The difference between the
                // two is converted to hours.
                val serverTimestamp = serverInfo?.get("timestamp_now")?.jsonPrimitive?.longOrNull
                val serverTimeStr = serverInfo?.get("time_now")?.jsonPrimitive?.content
                
                if (serverTimestamp != null && serverTimeStr != null) {
                    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    val parsedTime = fmt.parse(serverTimeStr)
                    if (parsedTime != null) {
                        val serverUtcTimestamp = parsedTime.time / 1000
                        // The rounding is to the nearest hour, with halves rounded upward. For
                        // example, 1_000_000 minus 1_007_200 gives -7200 s, so -2. 1_000_000 minus
                        // 1_005_400 gives -5400 s, which is -1.5 and rounds to -1.
                        val offsetHours = ((serverTimestamp - serverUtcTimestamp) / 3600.0).roundToLong().toInt()
                        Log.d(TAG, "Detected EPG offset for ${provider.name}: $offsetHours hours")
                        return@withContext offsetHours
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error detecting EPG offset: ${e.message}")
        }
        return@withContext 0
    }

    /**
     * Only epgTimeShiftHours changes, and no dirty marker is set, so this edit alone is not queued
     * for provider upload. An unknown id does nothing.
     */
    suspend fun updateProviderEpgOffset(providerID: String, offsetHours: Int) {
        val provider = dao.getProviderById(providerID) ?: return
        dao.insertProvider(provider.copy(epgTimeShiftHours = offsetHours))
    }

    /**
     * Creates a provider with a random UUID and copies the user into usernameHint. For Stalker,
     * the MAC and password go into the credential store first and the row keeps no password. A
     * missing store throws IllegalStateException before anything is inserted. Every new provider
     * is marked dirty for the next upload.
     */
    suspend fun saveProvider(
        name: String,
        kind: String,
        endpoint: String,
        user: String? = null,
        pass: String? = null
    ): ProviderEntity {
        var entity = ProviderEntity(
            id = UUID.randomUUID().toString(),
            name = name,
            sourceKind = kind,
            endpoint = endpoint,
            username = user,
            password = pass,
            usernameHint = user,
            createdAt = System.currentTimeMillis()
        )
        if (kind.equals("stalker", ignoreCase = true)) {
            val store = checkNotNull(credentialStore) { "Stalker credential storage is unavailable" }
            store.saveStalkerCredentials(entity.id, StalkerDeviceCredentials(macAddress = user.orEmpty(), password = pass))
            entity = entity.copy(password = null)
        }
        dao.insertProvider(entity)
        markProviderDirty(entity.id)
        return entity
    }

    /**
     * For Stalker sources, a null password keeps the one already in the credential store while the
     * MAC is replaced from username. The row itself is saved with a null password. Every update is
     * marked dirty for upload.
     */
    suspend fun updateProvider(provider: ProviderEntity) {
        val storedProvider = if (provider.sourceKind.equals("stalker", ignoreCase = true)) {
            val store = checkNotNull(credentialStore) { "Stalker credential storage is unavailable" }
            val existing = store.loadStalkerCredentials(provider.id)
            store.saveStalkerCredentials(
                provider.id,
                StalkerDeviceCredentials(
                    macAddress = provider.username.orEmpty(),
                    password = provider.password ?: existing?.password,
                ),
            )
            provider.copy(password = null)
        } else {
            provider
        }
        dao.updateProvider(storedProvider)
        markProviderDirty(storedProvider.id)
    }

    /**
     * The startup cache is invalidated before the row goes, so a prepared library that still
     * contains this provider is not served. Removing the catalog flag also makes
     * startupCatalogChanges emit.
     */
    suspend fun deleteProvider(id: String) {
        startupCache?.invalidate()
        dao.deleteProvider(id)
        // Remove the provider's catalog state entry.
        catalogState?.edit()?.remove(id)?.apply()
        credentialStore?.deleteStalkerCredentials(id)
    }

    // Favorites
    fun getFavoriteChannelIDs(): Flow<List<String>> = dao.getFavoriteChannelIDs()
    /**
     * Adding stamps the favorite with the current time in milliseconds; passing false deletes by
     * id.
     */
    suspend fun setFavorite(channelID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertFavorite(FavoriteEntity(channelID, System.currentTimeMillis()))
        else dao.deleteFavorite(channelID)
    }

    fun getFavoriteMovieIDs(): Flow<List<String>> = dao.getFavoriteMovieIDs()
    /**
     * Same add-or-delete rule as channel favorites, applied to movie favorites.
     */
    suspend fun setMovieFavorite(movieID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertMovieFavorite(MovieFavoriteEntity(movieID, System.currentTimeMillis()))
        else dao.deleteMovieFavorite(movieID)
    }

    fun getFavoriteSeriesIDs(): Flow<List<String>> = dao.getFavoriteSeriesIDs()
    /**
     * Same add-or-delete rule, applied to series favorites.
     */
    suspend fun setSeriesFavorite(seriesID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertSeriesFavorite(SeriesFavoriteEntity(seriesID, System.currentTimeMillis()))
        else dao.deleteSeriesFavorite(seriesID)
    }

    // History
    fun getHistory(limit: Int = 10): Flow<List<PlaybackHistoryEntity>> = dao.getHistory(limit)

    /**
     * lastPlayedAt is stored in milliseconds. Callers can pass parentID to tie an episode to its
     * series, and type defaults to "channel".
     */
    suspend fun addToHistory(
        channelID: String, 
        channelName: String, 
        streamURL: String, 
        logoURL: String? = null, 
        positionSeconds: Double = 0.0,
        parentID: String? = null,
        type: String = "channel"
    ) {
        dao.insertHistory(
            PlaybackHistoryEntity(
                channelID = channelID,
                channelName = channelName,
                streamURL = streamURL,
                thumbnailURL = logoURL,
                lastPlayedAt = System.currentTimeMillis(),
                positionSeconds = positionSeconds,
                parentID = parentID,
                contentType = type
            )
        )
    }

    /**
     * Looks up the row stored under the local id and the row stored under the matching cloud id,
     * which pulled history may use. It returns whichever was played more recently, or null if
     * neither exists.
     */
    suspend fun getHistoryForContent(contentId: String): PlaybackHistoryEntity? {
        val local = dao.getHistoryForContent(contentId)
        val providers = dao.getAllProviders().first()
        // The kind is inferred from the id text, with "-ep-" checked first. So "p1-series-9-ep-3"
        // is an episode, "p1-movie-7" is a movie, and any id with neither marker is treated as a
        // channel.
        val contentType = when {
            contentId.contains("-ep-") -> "episode"
            contentId.contains("-movie-") -> "movie"
            else -> "channel"
        }
        val cloudId = cloudContentID(contentId, contentType, providers, local?.streamURL.orEmpty())
        // When the id cannot be translated, the cloud id equals the local one, so the second
        // lookup is skipped rather than returning the same row twice.
        val cloud = if (cloudId == contentId) null else dao.getHistoryForContent(cloudId)
        // Prefer whichever record was played most recently.
        return listOfNotNull(local, cloud).maxByOrNull { it.lastPlayedAt }
    }

    suspend fun saveHistory(history: PlaybackHistoryEntity) {
        dao.insertHistory(history)
    }

    /**
     * Takes one snapshot of all three favorite lists and posts them together as item_id and
     * item_type pairs. HTTP failures and exceptions are only logged, not thrown.
     */
    suspend fun syncFavoritesWithCloud(deviceID: String): Int {
        return withContext(Dispatchers.IO) {
            try {
                // Retrieve favorites from the local database
                val favoriteChannels = dao.getFavoriteChannelIDs().first().map { 
                    mapOf("item_id" to it, "item_type" to "channel") 
                }
                val favoriteMovies = dao.getFavoriteMovieIDs().first().map { 
                    mapOf("item_id" to it, "item_type" to "movie") 
                }
                val favoriteSeries = dao.getFavoriteSeriesIDs().first().map { 
                    mapOf("item_id" to it, "item_type" to "series") 
                }
                
                val allFavorites = favoriteChannels + favoriteMovies + favoriteSeries
                val baseUrl = apiV1BaseURL()
                
                // Construct JSON payload using kotlinx.serialization
                val payloadString = buildJsonObject {
                    putJsonArray("favorites") {
                        allFavorites.forEach { favMap ->
                            addJsonObject {
                                // Every value in these maps is a string, so each entry becomes a
                                // JSON string field.
                                favMap.forEach { (key, value) -> put(key, value) }
                            }
                        }
                    }
                }.toString()

                val requestBody = payloadString.toRequestBody("application/json".toMediaType())

                val request = Request.Builder()
                    .url("$baseUrl/sync/favorites/$deviceID")
                    .post(requestBody)
                    .build()

                httpClient.newCall(request).execute().use { response ->
                    if (response.isSuccessful) {
                        Log.d("AkiSync", "Successfully synced ${allFavorites.size} favorites to cloud")
                    } else {
                        Log.e("AkiSync", "Cloud sync push failed with code: ${response.code}")
                    }
                }
            } catch (e: Exception) {
                Log.e("AkiSync", "Error during cloud sync execution: ${e.message}")
            }
        }
    }

    /**
     * The provider part of a cloud id is built from source kind, endpoint and user. It falls back
     * to usernameHint when username is null. It does not depend on the random local provider id,
     * so the same source added on two devices maps to the same cloud provider.
     */
    internal fun cloudProvider(provider: ProviderEntity): String =
        CloudContentIdentity.provider(provider.sourceKind, provider.endpoint, provider.username ?: provider.usernameHint)

    /**
     * Turns a local id of the form "<providerId>-<kind marker>-<raw>" into a cloud id. An id that
     * already parses as a cloud id, or that starts with no known provider id, is returned
     * unchanged. For example, provider p1 and id "p1-movie-77" of kind movie give raw "77", and
     * the result is CloudContentIdentity.content(cloudProvider(p1), "movie", "77").
     */
    fun cloudContentID(
        id: String,
        kind: String,
        providers: List<ProviderEntity>,
        streamURL: String = "",
    ): String {
        if (CloudContentIdentity.parse(id) != null) return id
        // The first provider whose id followed by "-" prefixes the content id is taken. The
        // trailing dash stops a provider "p1" from claiming ids of a provider "p10".
        val provider = providers.firstOrNull { id.startsWith("${it.id}-") } ?: return id
        val rawID = when (kind) {
            "movie" -> id.removePrefix("${provider.id}-movie-")
            "series" -> id.removePrefix("${provider.id}-series-")
            "episode" -> id.substringAfterLast("-ep-")
            else -> id.removePrefix("${provider.id}-ch-")
        }
        // For M3U sources with a known stream URL, the identity uses a digest of that URL instead
        // of the local raw id.
        val stableID = if (provider.sourceKind == "m3u" && streamURL.isNotBlank()) {
            CloudContentIdentity.digest(streamURL)
        } else {
            rawID
        }
        return CloudContentIdentity.content(cloudProvider(provider), kind, stableID)
    }

    /**
     * Maps a cloud id back to this device's local id by finding the provider with the same cloud
     * provider identity. Ids that do not parse, or whose provider is not configured here, are
     * returned unchanged.
     */
    fun localHistoryID(
        id: String,
        parentID: String?,
        providers: List<ProviderEntity>,
    ): String {
        val identity = CloudContentIdentity.parse(id) ?: return id
        val provider = providers.firstOrNull { cloudProvider(it) == identity.provider }
            ?: return id
        // M3U items keep their cloud id, because their raw part was derived from the stream URL
        // digest rather than from a local id.
        if (provider.sourceKind == "m3u") return id
        return when (identity.kind) {
            "movie" -> "${provider.id}-movie-${identity.rawID}"
            "series" -> "${provider.id}-series-${identity.rawID}"
            "episode" -> if (provider.sourceKind == "stalker") {
                val series = parentID?.let {
                    CloudContentIdentity.parse(it)?.rawID ?: it.removePrefix("${provider.id}-series-")
                } ?: return id
                "${provider.id}-series-$series-ep-${identity.rawID}"
            } else {
                "${provider.id}-ep-${identity.rawID}"
            }
            else -> "${provider.id}-ch-${identity.rawID}"
        }
    }

    /**
     * Collects every stored deletion tombstone. Values that are not strings or fail to parse as
     * JSON objects are dropped, because the cast is inside runCatching as well.
     */
    internal fun pendingHistoryRemovals(): List<JsonObject> {
        return syncState?.all.orEmpty()
            .filterKeys { it.startsWith("history_removed_") }
            .values
            .mapNotNull { value -> runCatching { Json.parseToJsonElement(value as String).jsonObject }.getOrNull() }
    }

    /**
     * Removes a history row together with all rows that stand for the same content. It matches the
     * exact id, rows with the same cloud id as the selected row, and, when parentID is given,
     * episodes whose parent resolves to the same local series id.
     */
    suspend fun removeContinueHistory(contentID: String, parentID: String? = null) {
        withContext(Dispatchers.IO) {
            val providers = dao.getAllProviders().first()
            val history = dao.getHistory(Int.MAX_VALUE).first()
            val selected = history.firstOrNull { it.channelID == contentID }
            val selectedKey = selected?.let {
                cloudContentID(it.channelID, it.contentType, providers, it.streamURL)
            }
            // Tombstone times are in epoch seconds, while local lastPlayedAt is in milliseconds.
            val now = System.currentTimeMillis() / 1_000
            // The && clauses bind tighter than ||, so a row matches on any one of the three
            // conditions. The cloud-id match applies only when the contentID row was found.
            history.filter { item ->
                item.channelID == contentID || selectedKey != null && cloudContentID(
                    item.channelID,
                    item.contentType,
                    providers,
                    item.streamURL,
                ) == selectedKey || parentID != null && item.contentType == "episode" &&
                    item.parentID?.let { localHistoryID(it, null, providers) } == localHistoryID(parentID, null, providers)
            }.forEach { item ->
                val cloudID = cloudContentID(item.channelID, item.contentType, providers, item.streamURL)
                // played_at and deleted_at are both set to now, so pullHistoryFromCloud treats the
                // tombstone as a deletion that is not older than the last play.
                val removal = buildJsonObject {
                    put("item_id", cloudID)
                    put("item_type", item.contentType)
                    put("item_name", "")
                    put("position_sec", 0)
                    put("played_at", now)
                    put("deleted_at", now)
                    put("parent_id", item.parentID?.let { cloudContentID(it, "series", providers) })
                }
                // Record the removal before deleting locally so the next history push reports it.
                val saved = syncState?.edit()
                    ?.putString("history_removed_$cloudID", removal.toString())
                    ?.commit()
                // commit writes synchronously. If it reports failure, this throws before the local
                // delete, so that row and any rows after it remain, and no deletion is lost
                // without a tombstone.
                if (saved == false) {
                    throw IllegalStateException("Could not save removal")
                }
                dao.deleteHistory(item.channelID)
            }
        }
    }

    /**
     * Uploads all stored tombstones first, then every local row with its id and parent translated
     * to cloud ids. A non-success status throws IllegalStateException through error(), so the
     * caller sees the failure.
     */
    suspend fun pushHistoryToCloud(deviceID: String) {
        withContext(Dispatchers.IO) {
            val history = dao.getHistory(Int.MAX_VALUE).firstOrNull().orEmpty()
            val providers = dao.getAllProviders().first()
            val baseURL = apiV1BaseURL()
            val payload = buildJsonObject {
                put("history", buildJsonArray {
                    pendingHistoryRemovals().forEach(::add)
                    history.forEach { item ->
                        add(
                            CloudSyncContract.historyItem(
                                item.copy(
                                    channelID = cloudContentID(item.channelID, item.contentType, providers, item.streamURL),
                                    parentID = item.parentID?.let { cloudContentID(it, "series", providers) },
                                ),
                            ),
                        )
                    }
                })
            }
            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val request = Request.Builder().url("$baseURL/sync/history/$deviceID").post(body).build()
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("History upload failed (${response.code})")
            }
        }
    }

    // Downloads remote history (including deletions) and merges it into the local database.
    suspend fun pullHistoryFromCloud(deviceID: String): Unit = withContext(Dispatchers.IO) {
        // Asks for deleted items too, so remote deletions can be applied locally. A non-success
        // status throws, while an empty or non-object body, or one without a "history" array, ends
        // the merge quietly.
        val base = apiV1BaseURL()
        val request = Request.Builder()
            .url("$base/sync/history/$deviceID?include_deleted=true")
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("History download failed (${response.code})")
            val body = response.body?.string() ?: return@withContext
            val root = Json { ignoreUnknownKeys = true }.parseToJsonElement(body) as? JsonObject ?: return@withContext
            val array = root["history"] as? JsonArray ?: return@withContext
            val providers = dao.getAllProviders().first()
            // Tombstones written by removeContinueHistory always carry item_id and deleted_at, and
            // the !! relies on that.
            val tombstones = pendingHistoryRemovals().associate { raw ->
                raw["item_id"]!!.jsonPrimitive.content to raw["deleted_at"]!!.jsonPrimitive.long
            }
            // Local rows are grouped by cloud id, so rows stored under a local id and under a
            // cloud id for the same content fall in one group.
            val allLocal = dao.getHistory(Int.MAX_VALUE).first().groupBy { cloudContentID(it.channelID, it.contentType, providers, it.streamURL) }

            for (item in array) {
                val entry = item as? JsonObject ?: continue
                val itemID = entry["item_id"]?.jsonPrimitive?.contentOrNull ?: continue
                // The target local id is the newest existing row for that cloud id, or else the id
                // derived by localHistoryID.
                val localID = allLocal[itemID]?.maxByOrNull { it.lastPlayedAt }?.channelID
                    ?: localHistoryID(itemID, entry["parent_id"]?.jsonPrimitive?.contentOrNull, providers)
                val deleted = entry["deleted_at"]?.jsonPrimitive?.longOrNull ?: 0L
                // The later of the server's deletion time and any local tombstone wins, so a
                // pending local removal also suppresses re-adding an item the server still lists.
                val deletedAt = maxOf(deleted, tombstones[itemID] ?: 0L)
                val playedAt = entry["played_at"]?.jsonPrimitive?.longOrNull ?: 0L

                // played_at goes through epochSeconds to compare it with the seconds-based
                // deletion time. For example, deleted 1_700_000_100 against played 1_700_000_000
                // means delete. Local rows played after the deletion time are kept.
                if (deletedAt > 0L && deletedAt >= CloudSyncContract.epochSeconds(playedAt)) {
                    // The deletion is not older than the last play: remove the matching local entries played up to it.
                    val candidates = allLocal[itemID].orEmpty().ifEmpty { listOfNotNull(dao.getHistoryForContent(localID)) }
                    candidates.filter { CloudSyncContract.epochSeconds(it.lastPlayedAt) <= deletedAt }
                        .forEach { dao.deleteHistory(it.channelID) }
                    continue
                }

                // Entries that CloudSyncContract cannot parse are skipped without stopping the
                // merge.
                val cloud = CloudSyncContract.parseHistory(entry) ?: continue
                val translated = cloud.copy(
                    channelID = localID,
                    parentID = cloud.parentID?.let { localHistoryID(it, null, providers) }
                )
                val old = dao.getHistoryForContent(translated.channelID)
                // A local row played at the same time or later wins, so pulling cannot roll back
                // newer local progress.
                if (old != null && old.lastPlayedAt >= translated.lastPlayedAt) continue
                // A remote entry without a stream URL keeps the local one, so the merged row stays
                // playable.
                dao.insertHistory(translated.copy(streamURL = translated.streamURL.ifBlank { old?.streamURL ?: "" }))
            }
            Log.i("AkiSync", "Successfully merged remote history")
        }
    }

    /**
     * Only the EPG auto-update interval is uploaded. When it is null, the settings object is sent
     * empty. Without a local settings row nothing is sent, and failures are logged rather than
     * thrown.
     */
    suspend fun pushSettingsToCloud(deviceID: String): Unit = withContext(Dispatchers.IO) {
        try {
            val settings = dao.getSettings().firstOrNull() ?: return@withContext
            val apiBase = apiV1BaseURL()
            val payload = buildJsonObject {
                putJsonObject("settings") {
                    settings.epgAutoUpdateIntervalDays?.let {
                        put("epg_auto_update_interval_days", it)
                    }
                }
            }
            val body = payload.toString().toRequestBody("application/json".toMediaType())
            val req = Request.Builder().url("$apiBase/sync/settings/$deviceID").post(body).build()
            httpClient.newCall(req).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("AkiSync", "Failed to push settings: ${response.code}")
                }
            }
        } catch (e: Exception) {
            Log.e("AkiSync", "Error pushing settings: ${e.message}")
        }
    }

    /**
     * Merges into the existing local settings row only. Nothing happens without one. A missing or
     * non-integer remote interval keeps the local value, and all failures are only logged.
     */
    suspend fun pullSettingsFromCloud(deviceID: String) = withContext(Dispatchers.IO) {
        try {
            val apiBase = apiV1BaseURL()
            val req = Request.Builder().url("$apiBase/sync/settings/$deviceID").get().build()
            httpClient.newCall(req).execute().use { response ->
                if (!response.isSuccessful) return@withContext

                val body = response.body?.string() ?: return@withContext
                val root = Json { ignoreUnknownKeys = true }.parseToJsonElement(body) as? JsonObject ?: return@withContext
                if (!root.containsKey("settings")) return@withContext

                val s = root["settings"] as? JsonObject ?: return@withContext
                val existing = dao.getSettings().firstOrNull() ?: return@withContext

                val updated = existing.copy(
                    epgAutoUpdateIntervalDays = s["epg_auto_update_interval_days"]?.jsonPrimitive?.intOrNull ?: existing.epgAutoUpdateIntervalDays
                )
                dao.insertSettings(updated)
                Log.i("AkiSync", "Successfully merged remote settings")
            }
        } catch (e: Exception) {
            Log.e("AkiSync", "Error pulling settings: ${e.message}")
        }
    }

    /**
     * Dirty markers are snapshotted before the body is built. Stalker entries include credentials
     * from the store. An upload failure throws and leaves every marker in place, so the providers
     * are sent again next time.
     */
    suspend fun pushProvidersToCloud(deviceID: String) = withContext(Dispatchers.IO) {
        val localProviders = dao.getAllProviders().firstOrNull() ?: emptyList()
        val uploadedMarkers = localProviders.associate { it.id to syncState?.getString("provider_${it.id}", null) }

        val apiBase = apiV1BaseURL()

        val body = buildJsonObject {
            putJsonArray("providers") {
                localProviders.forEach { entry ->
                    val stalkerCreds = if (entry.sourceKind == "stalker") credentialStore?.loadStalkerCredentials(entry.id) else null
                    add(CloudSyncContract.providerItem(entry, stalkerCreds))
                }
            }
        }.toString().toRequestBody("application/json".toMediaType())

        val req = Request.Builder().url("$apiBase/sync/providers/$deviceID").post(body).build()
        httpClient.newCall(req).execute().use { uploadRes ->
            if (!uploadRes.isSuccessful) throw IllegalStateException("Provider upload failed (${uploadRes.code})")

            // Clear a pending marker only if it has not changed since the snapshot was uploaded
            uploadedMarkers.forEach { (id, marker) ->
                if (marker != null) {
                    val currentMarker = syncState?.getString("provider_$id", null)
                    if (currentMarker == marker) {
                        syncState?.edit()?.remove("provider_$id")?.apply()
                    }
                }
            }
        }
    }

    // --------------------------------------------------------------------------------
    // Cloud provider synchronization
    // --------------------------------------------------------------------------------

    suspend fun pullProvidersFromCloud(deviceID: String): Boolean = withContext(Dispatchers.IO) {
        // Returns true when at least one provider was created or changed. A failed request or a
        // missing "providers" array throws. Entries with unknown or missing kinds, or no endpoint,
        // are skipped.
        val url = "${apiV1BaseURL()}/sync/providers/$deviceID"
        val req = Request.Builder().url(url).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Provider sync failed (${resp.code})")
            }
            val bodyStr = resp.body?.string() ?: "{}"
            val rootObj = Json.parseToJsonElement(bodyStr).jsonObject
            val arrayEl = rootObj["providers"]?.jsonArray
                ?: throw IllegalStateException("Provider sync response is incomplete")

            val allProviders = dao.getAllProviders().first()
            val providersByCloudKey = allProviders
                .associateBy(CloudSyncContract::providerKey)
                .toMutableMap()

            var changed = false
            for (el in arrayEl) {
                val obj = el.jsonObject
                val sourceKind = obj["source_kind"]?.jsonPrimitive?.contentOrNull ?: continue
                if (sourceKind !in setOf("xtream", "m3u", "stalker", "xmltv")) continue

                val endpoint = obj["endpoint"]?.jsonPrimitive?.contentOrNull ?: continue
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Provider"
                // An explicit JSON null is treated the same as an absent credentials object.
                val sharedStalkerCredentials = obj["stalker_credentials"]
                    ?.takeUnless { it == JsonNull }
                    ?.let {
                        Json { ignoreUnknownKeys = true }
                            .decodeFromJsonElement(StalkerDeviceCredentials.serializer(), it)
                    }
                // Shared Stalker credentials win over the plain fields. The MAC becomes the
                // username, falling back to username_hint.
                val username = sharedStalkerCredentials?.macAddress
                    ?: obj["username_hint"]?.jsonPrimitive?.contentOrNull
                val password = sharedStalkerCredentials?.password
                    ?: obj["password"]?.jsonPrimitive?.contentOrNull
                // Incomplete shared credentials abort the whole pull with an exception. Entries
                // processed before this one have already been applied.
                if (sourceKind == "xtream" && (username.isNullOrBlank() || password.isNullOrBlank())) {
                    throw IllegalStateException("Shared Xtream credentials are incomplete")
                }
                if (sourceKind == "stalker" && username.isNullOrBlank()) {
                    throw IllegalStateException("Shared Stalker credentials are incomplete")
                }

                // The key is looked up in a map keyed by CloudSyncContract.providerKey, so a match
                // requires that function to produce the same string for the local provider.
                val matchKey = "aki-provider-v2|" +
                    CloudContentIdentity.provider(sourceKind, endpoint, username)
                val matchedProvider = providersByCloudKey[matchKey]

                if (matchedProvider == null) {
                    // Create locally
                    val newProv = saveProvider(name, sourceKind, endpoint, username, password)
                    sharedStalkerCredentials?.let { credentialStore?.saveStalkerCredentials(newProv.id, it) }
                    // Adding the new provider to the map makes a second entry with the same key in
                    // this response take the update branch instead of creating a duplicate.
                    providersByCloudKey[matchKey] = newProv
                    syncState?.edit { remove("provider_${newProv.id}") }
                    changed = true
                } else {
                    // Preserve newer local work.
                    if (isProviderDirty(matchedProvider.id)) continue

                    val persistedStalkerCredentials =
                        if (sourceKind == "stalker") {
                            credentialStore?.loadStalkerCredentials(matchedProvider.id)
                        } else {
                            null
                        }
                    // A missing remote password keeps the local one.
                    val nextPassword = password ?: matchedProvider.password
                    // Stalker rows hold no password, so for them the password comparison is
                    // skipped and only the stored credentials are compared. Absent shared
                    // credentials count as unchanged.
                    val sameProviderState =
                        matchedProvider.name == name &&
                            matchedProvider.endpoint == endpoint &&
                            (sourceKind == "stalker" || matchedProvider.password == nextPassword) &&
                            (
                                sharedStalkerCredentials == null ||
                                    persistedStalkerCredentials == sharedStalkerCredentials
                                )

                    if (sameProviderState) continue

                    sharedStalkerCredentials?.let {
                        credentialStore?.saveStalkerCredentials(
                            matchedProvider.id,
                            it
                        )
                    }
                    // The row keeps its id, kind and user. Stalker rows continue to store no
                    // password.
                    val updated = matchedProvider.copy(
                        name = name,
                        endpoint = endpoint,
                        password = if (sourceKind == "stalker") null else nextPassword,
                        lastRefreshedAt = null
                    )

                    // Clearing lastRefreshedAt and the catalog flag makes the next catalog load
                    // refetch this provider's content.
                    dao.updateProvider(updated)
                    // Reset the provider's catalog state
                    catalogState?.edit { putBoolean(matchedProvider.id, false) }
                    changed = true
                }
            }
            changed
        }
    }

    // --------------------------------------------------------------------------------
    // Direct DAO queries
    // --------------------------------------------------------------------------------

    fun getCachedChannels(): Flow<List<CachedChannelEntity>> = dao.getAllCachedChannels()
    fun getCachedMovies(): Flow<List<CachedMovieEntity>> = dao.getAllCachedMovies()
    fun getCachedSeries(): Flow<List<CachedSeriesEntity>> = dao.getAllCachedSeries()
    fun getCachedGroups(): Flow<List<ChannelGroupEntity>> = dao.getAllCachedGroups()

    fun getSettings(): Flow<SettingsEntity?> = dao.getSettings()

    /**
     * Settings are written with insertSettings, which both pullSettingsFromCloud and this method
     * use to store the current settings row.
     */
    suspend fun updateSettings(settings: SettingsEntity) {
        dao.insertSettings(settings)
    }

    // --------------------------------------------------------------------------------
    // Connection Verifiers
    // --------------------------------------------------------------------------------

    suspend fun verifyProvider(
        kind: String,
        endpoint: String,
        user: String?,
        pass: String?
    ): Boolean = withContext(Dispatchers.IO) {
        // Connection checks run on the IO dispatcher, and the repository is passed along, so the
        // check can use its shared client and helpers.
        verifyProviderCheck(
            kind = kind,
            repository = this@DataRepository,
            endpoint = endpoint,
            user = user,
            pass = pass
        )
    }

    suspend fun checkProviderConnectionStatus(provider: ProviderEntity): ProviderConnectionCheckResult =
        withContext(Dispatchers.IO) {
            checkProviderConnectionCheck(
                provider = provider,
                repository = this@DataRepository
            )
        }

    /**
     * The prepared startup cache is invalidated before the write. After the transaction, a new
     * revision changes startupCatalogKey and triggers startupCatalogChanges. nanoTime is only used
     * as a value that differs from the previous one, not as a clock.
     */
    suspend fun saveCatalogToCache(providerId: String, snapshot: CatalogSnapshot, partial: Boolean = false, replaceLive: Boolean = true) {
        startupCache?.invalidate()
        Log.i(CATALOG_TAG, "Cache replace start provider=$providerId groups=${snapshot.groups.size} channels=${snapshot.channels.size} movies=${snapshot.movies.size} series=${snapshot.series.size}")
        // All table writes run inside one transaction so readers never see a half-replaced catalog
        dao.replaceCatalogAtomically {
            replaceCatalogTables(providerId, snapshot, partial, replaceLive)
        }
        catalogState?.edit()?.putLong("cache_revision", System.nanoTime())?.apply()
        Log.i(CATALOG_TAG, "Cache replace complete provider=$providerId")
    }

    /**
     * Fully refresh a provider's catalog from its source and save it to the database.
     */
    suspend fun refreshProvider(provider: ProviderEntity): CatalogSnapshot? = withContext(Dispatchers.IO) {
        // The startup cache is invalidated and the completion flag removed with a synchronous
        // commit before any network work. Until this refresh succeeds, the provider counts as
        // incomplete, and a failure leaves it that way.
        startupCache?.invalidate()
        catalogState?.edit()?.remove(provider.id)?.commit()
        val refreshStartedAt = System.currentTimeMillis()
        Log.i(CATALOG_TAG, "Refresh start provider=${provider.id} name=${provider.name} kind=${provider.sourceKind}")
        try {
            val snapshot = when (provider.sourceKind.lowercase()) {
                "stalker" -> {
                    // Without a credential store, Stalker refreshes return null and leave the
                    // provider incomplete.
                    val store = credentialStore ?: return@withContext null
                    // Move the provider's credentials into the credential store and clear the stored password.
                    if (store.loadStalkerCredentials(provider.id) == null) {
                        val username = provider.username
                        if (username != null && !username.isBlank()) {
                            store.saveStalkerCredentials(
                                provider.id,
                                StalkerDeviceCredentials(username, password = provider.password),
                            )
                            dao.updateProvider(provider.copy(password = null))
                        }
                    }

                    // The catalog arrives in partial batches. liveCacheSaved lets the first batch
                    // replace the provider's existing live rows, and the two id sets stop later
                    // batches from saving groups or channels again.
                    var liveCacheSaved = false
                    val savedCategoryIDs = mutableSetOf<String>()
                    val savedChannelIDs = mutableSetOf<String>()
                    StalkerPortalService(
                        store,
                        httpClient.newBuilder().dns(SessionCachedDns()).build(),
                    ).fetchCatalog(provider.id, provider.endpoint) { partial ->
                        val newCategories = partial.groups.filter { savedCategoryIDs.add(it.id) }
                        val newChannels = partial.channels.filter { savedChannelIDs.add(it.id) }
                        saveCatalogToCache(
                            provider.id,
                            CatalogSnapshot(
                                groups = newCategories,
                                channels = newChannels,
                            ),
                            partial = true,
                            replaceLive = !liveCacheSaved,
                        )
                        // Only the first partial saves with replaceLive set to true.
                        liveCacheSaved = true
                    } ?: return@withContext null // no stored credentials: nothing fetched, nothing marked complete
                }
                "xtream" -> {
                    var endpoint = provider.endpoint.trim()
                    if (!endpoint.startsWith("http")) endpoint = "http://$endpoint"
                    if (endpoint.endsWith("/")) endpoint = endpoint.removeSuffix("/")
                    val fullEndpoint = "$endpoint/player_api.php?username=${urlEncode(provider.username.orEmpty())}&password=${urlEncode(provider.password.orEmpty())}"

                    // Auth Check: request failures count as failed authentication
                    Log.i(CATALOG_TAG, "Xtream auth start provider=${provider.id}")
                    // Any exception during the auth request counts as unauthorized. The exception
                    // thrown below is caught by the outer handler, so the refresh returns null.
                    val authorized = try {
                        httpClient.newCall(Request.Builder().url(fullEndpoint).build()).execute().use { resp ->
                            val body = resp.body?.string() ?: ""
                            Log.i(CATALOG_TAG, "Xtream auth complete provider=${provider.id} http=${resp.code} bytes=${body.length}")
                            // The HTTP status is not checked here. The account must report auth 1.
                            com.norronix.app.networking.XtreamResponseDecoder.decodeAuthStatus(body.toByteArray()).isAuthorized
                        }
                    } catch (e: Exception) {
                        false
                    }
                    if (!authorized) {
                        Log.e(TAG, "Xtream Auth failed for ${provider.name}. Invalid credentials or provider is down.")
                        throw Exception("Authentication failed. Please check your credentials and URL.")
                    }

                    // Every action request reuses the normalized endpoint and the URL-encoded
                    // credentials.
                    fun apiUrl(action: String) =
                        "$endpoint/player_api.php?username=${urlEncode(provider.username.orEmpty())}&password=${urlEncode(provider.password.orEmpty())}&action=$action"

                    val categories = mutableListOf<ChannelGroup>()
                    // Each category request appends to one shared list. A non-success status or a
                    // parse error throws and fails the whole refresh before any catalog data is
                    // saved.
                    fun loadCategories(label: String, action: String, type: String?) {
                        Log.i(CATALOG_TAG, "$label fetch start provider=${provider.id}")
                        httpClient.newCall(Request.Builder().url(apiUrl(action)).build()).execute().use { categoryResp ->
                            val body = categoryResp.body?.string().orEmpty()
                            if (!categoryResp.isSuccessful) throw IOException("Category HTTP ${categoryResp.code}")
                            // Live categories are parsed without a type, while VOD and series
                            // categories pass "movie" or "series".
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
                    // Any live-stream failure is rethrown with its message wrapped, before the
                    // live save. The refresh then fails without changing the cached catalog.
                    val liveChannels = try {
                        httpClient.newCall(Request.Builder().url(apiUrl("get_live_streams")).build()).execute().use { resp ->
                            if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                            val inputStream = resp.body?.byteStream() ?: throw Exception("Empty body")
                            val channels = xtreamService.parseChannelsStream(inputStream, endpoint, provider.username ?: "", provider.password ?: "", provider.id)
                            Log.i(CATALOG_TAG, "Live streams fetch complete provider=${provider.id} http=${resp.code} channels=${channels.size}")
                            channels
                        }
                    } catch (e: Exception) {
                        Log.e(TAG, "Live streams fetch failed: ${e.message}")
                        throw Exception("Failed to fetch live streams: ${e.message}")
                    }
                    // Independent live save boundary: VOD/Series failures below must not lose live data.
                    saveCatalogToCache(
                        provider.id,
                        CatalogSnapshot(
                            groups = categories.distinctBy { it.id },
                            channels = liveChannels,
                        ),
                        partial = true,
                        replaceLive = true,
                    )
                    // From this point the live channels and all categories are stored, even if the
                    // VOD or series fetch below fails.
                    Log.i(CATALOG_TAG, "Live cache saved provider=${provider.id} channels=${liveChannels.size} categories=${categories.distinctBy { it.id }.size}")

                    // VOD and Series are parsed straight from the response stream.
                    Log.i(CATALOG_TAG, "VOD streams fetch start provider=${provider.id} full catalog")
                    // A VOD failure is logged and rethrown, so the refresh returns null and the
                    // completion flag stays unset, while the live data already saved remains.
                    val movies = try {
                        httpClient.newCall(Request.Builder().url(apiUrl("get_vod_streams")).build()).execute().use { vodResp ->
                            if (!vodResp.isSuccessful) throw IOException("Catalog HTTP ${vodResp.code}")
                            val inputStream = vodResp.body?.byteStream() ?: throw IOException("Empty catalog response")
                            val movies = xtreamService.parseMoviesStream(inputStream, endpoint, provider.username ?: "", provider.password ?: "", provider.id, Int.MAX_VALUE)
                            Log.i(CATALOG_TAG, "VOD streams fetch complete provider=${provider.id} http=${vodResp.code} movies=${movies.size}")
                            movies
                        }
                    } catch (e: Throwable) {
                        Log.e(TAG, "VOD streams fetch failed: ${e.message}")
                        throw e
                    }
                    // An empty result keeps the existing movies. Otherwise the old rows are
                    // deleted and the new ones are inserted in chunks of 500 outside the catalog
                    // transaction. For example, 1,234 movies are inserted as 500, 500 and 234.
                    if (movies.isNotEmpty()) {
                        Log.i(CATALOG_TAG, "VOD cache save start provider=${provider.id} movies=${movies.size}")
                        dao.deleteMoviesByProvider(provider.id)
                        movies.chunked(500).forEach { chunk ->
                            dao.insertMovies(chunk.map { m ->
                                CachedMovieEntity(
                                    id = m.id,
                                    providerID = provider.id,
                                    providerMovieID = m.providerMovieID,
                                    name = m.name,
                                    categoryID = m.categoryID?.let { scopedCategoryID(provider.id, it) },
                                    streamURL = m.streamURL,
                                    posterURL = m.posterURL,
                                    backdropURL = m.backdropURL,
                                    summary = m.summary,
                                    year = m.year,
                                    rating = m.rating,
                                    cast = m.cast,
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
                    // Same rule as for movies: an empty series result keeps the old rows, and a
                    // non-empty one replaces them in chunks of 500.
                    if (series.isNotEmpty()) {
                        Log.i(CATALOG_TAG, "Series cache save start provider=${provider.id} series=${series.size}")
                        dao.deleteSeriesByProvider(provider.id)
                        series.chunked(500).forEach { chunk ->
                            dao.insertSeries(chunk.map { s ->
                                CachedSeriesEntity(
                                    id = s.id,
                                    providerID = provider.id,
                                    providerSeriesID = s.providerSeriesID,
                                    name = s.name,
                                    categoryID = s.categoryID,
                                    coverURL = s.coverURL,
                                    summary = s.summary,
                                    cast = s.cast,
                                    releaseDate = s.releaseDate,
                                    rating = s.rating,
                                )
                            })
                        }
                        Log.i(CATALOG_TAG, "Series cache save complete provider=${provider.id} series=${series.size}")
                    }

                    // The complete snapshot is returned to the caller, but it is not saved again,
                    // because every part is already stored.
                    CatalogSnapshot(
                        groups = categories.distinctBy { it.id },
                        channels = liveChannels,
                        movies = movies,
                        series = series,
                    )
                }
                "m3u" -> {
                    Log.i(CATALOG_TAG, "M3U fetch start provider=${provider.id}")
                    // The playlist is fetched from the endpoint as given, without the
                    // normalization applied to Xtream. A non-success status, an empty body, or
                    // text that does not start with "#EXTM3U" after leading whitespace fails the
                    // refresh.
                    httpClient.newCall(Request.Builder().url(provider.endpoint).build()).execute().use { resp ->
                        if (!resp.isSuccessful) throw IOException("Playlist HTTP ${resp.code}")
                        val body = resp.body?.string() ?: throw IOException("Empty playlist response")
                        if (!body.trimStart().startsWith("#EXTM3U")) throw IllegalArgumentException("Invalid playlist response")
                        Log.i(CATALOG_TAG, "M3U fetch complete provider=${provider.id} http=${resp.code} bytes=${body.length}")
                        m3uService.parseCatalog(body, provider.id).also { snapshot ->
                            playlistCacheDirectory?.let { directory ->
                                directory.mkdirs()
                                // Writing to a ".tmp" file and renaming it replaces the cached
                                // JSON in one step. If the rename fails, check throws and the
                                // refresh returns null.
                                val target = directory.resolve("${CloudContentIdentity.digest(provider.id)}.json")
                                val temporary = directory.resolve("${target.name}.tmp")
                                temporary.writeText(
                                    Json.encodeToString(
                                        CatalogSnapshot.serializer(),
                                        snapshot,
                                    ),
                                )
                                check(temporary.renameTo(target)) { "Playlist details could not be cached" }
                            }
                        }
                    }
                }
                // An XMLTV source has no catalog; its guide is matched to the cached channels.
                "xmltv" -> {
                    // EpgSyncTask matches the guide to the cached channels. The null snapshot
                    // means nothing is saved to the catalog, but the provider is still marked
                    // refreshed and complete.
                    EpgSyncTask(provider, this@DataRepository)()
                    null
                }
                else -> null
            }

            // Providers of an unknown kind produce a null snapshot here. They still get a new
            // refresh time and the completion flag. Xtream has saved its parts above already.
            snapshot?.takeIf { provider.sourceKind.lowercase() != "xtream" }?.let { saveCatalogToCache(provider.id, it) }
            // Refresh time and completion flag are written only after every save succeeded.
            // Together they make the provider count as complete in startupCatalogKey.
            dao.updateProviderRefreshTime(provider.id, System.currentTimeMillis())
            catalogState?.edit()?.putBoolean(provider.id, true)?.commit()
            Log.i(CATALOG_TAG, "Refresh complete provider=${provider.id} elapsedMs=${System.currentTimeMillis() - refreshStartedAt}")
            snapshot
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the coroutine stops. Every other throwable, errors
            // included, is logged and turned into a null result.
            throw error
        } catch (error: Throwable) {
            Log.e(TAG, "Error refreshing provider", error)
            Log.e(CATALOG_TAG, "Refresh failed provider=${provider.id} elapsedMs=${System.currentTimeMillis() - refreshStartedAt}", error)
            null
        }
    }

    /**
     * Runs the short-EPG lookup for one stream on the IO dispatcher.
     */
    suspend fun getShortEPG(provider: ProviderEntity, streamID: String): List<ProgramEntry> =
        withContext(Dispatchers.IO) { getShortEPGBody(provider, streamID) }

    suspend fun refreshCloudEPGForCategory(
        deviceID: String,
        provider: ProviderEntity,
        categoryID: String,
        categoryChannels: List<Channel>
    ): Map<String, List<ProgramEntry>> = withContext(Dispatchers.IO) {
        // Runs the category refresh on the IO dispatcher, passing the device id and the channels
        // of one category.
        CloudCategoryRefresh(provider, categoryChannels, this@DataRepository, categoryID, deviceID)()
    }

    // Programmes from one day back to two days ahead, grouped per channel and ordered by start time.
    suspend fun getRecentEPGForAllChannels(providerID: String): Map<String, List<ProgramEntry>> =
        withContext(Dispatchers.IO) {
            // The window runs from now minus 86,400 s to now plus 172,800 s. Channels without
            // programmes in it are absent from the map.
            val now = System.currentTimeMillis() / 1000
            val entities = dao.getRecentEPGForAllChannels(providerID, now - 24 * 3600, now + 48 * 3600)
            entities.groupBy { it.channelID }.mapValues { (_, list) ->
                list.map { e ->
                    ProgramEntry(id = e.id, channelID = e.channelID, title = e.title,
                        summary = e.summary ?: "", startDateEpoch = e.startEpoch, endDateEpoch = e.endEpoch)
                }.sortedBy { it.startDateEpoch }
            }
        }

    suspend fun searchPrograms(query: String): List<ProgramEntry> = withContext(Dispatchers.IO) {
        val now = System.currentTimeMillis() / 1000
        // The query is wrapped in "%" on both sides as a substring pattern, and the current time
        // in epoch seconds is passed along with it.
        dao.searchPrograms("%$query%", now).map { e ->
            ProgramEntry(id = e.id, channelID = e.channelID, title = e.title,
                summary = e.summary, startDateEpoch = e.startEpoch, endDateEpoch = e.endEpoch)
        }
    }

    /**
     * Runs the provider's series-detail request on the IO dispatcher.
     */
    suspend fun fetchSeriesDetails(provider: ProviderEntity, seriesID: String): List<Season> =
        withContext(Dispatchers.IO) { fetchSeriesDetailsBody(provider, seriesID) }

    /**
     * Runs the subtitle lookup for one movie on the IO dispatcher.
     */
    suspend fun fetchMovieExternalSubtitles(movie: Movie): List<ExternalSubtitleSource> =
        withContext(Dispatchers.IO) { loadMovieExternalSubtitles(movie, this@DataRepository) }

    /**
     * Runs the provider's EPG sync on the IO dispatcher; the Int result is whatever EpgSyncTask
     * returns.
     */
    suspend fun refreshEPG(provider: ProviderEntity): Int =
        withContext(Dispatchers.IO) { EpgSyncTask(provider, this@DataRepository)() }

    /**
     * Resolves the raw URL on the IO dispatcher before playback, since it may require network
     * requests.
     */
    suspend fun resolvePlaybackURL(rawURL: String): String =
        withContext(Dispatchers.IO) { PlaybackUrlResolver(rawURL, this@DataRepository)() }

    companion object {
        internal const val CLOUD_EPG_CATEGORY_CHANNEL_LIMIT = 120
        internal const val CLOUD_EPG_IMMEDIATE_CHANNEL_LIMIT = 12
        /**
         * TAG is used for errors and provider lookups, and CATALOG_TAG for the refresh and
         * cache-replace progress logs.
         */
        private const val TAG = "AkiData"
        private const val CATALOG_TAG = "AkiCatalog"
    }
}
