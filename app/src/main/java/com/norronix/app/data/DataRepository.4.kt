package com.norronix.app.data

import android.content.SharedPreferences
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.FavoriteEntity
import com.norronix.app.data.entities.MovieFavoriteEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SeriesFavoriteEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DataRepository(
    private val dao: AkiDao,
    private val credentialStore: ProviderCredentialStore? = null,
    private val catalogState: SharedPreferences? = null,
    private val startupCache: TVStartupLibraryCache? = null
) {
    /**
     * One client is shared by every sync call on this repository.
     */
    private val httpClient = OkHttpClient()

    private companion object

    suspend fun deleteProvider(id: String) {
        // The startup cache is invalidated before the row is deleted. Each later cleanup step is
        // skipped when its collaborator is null.
        startupCache?.invalidate()
        dao.deleteProvider(id)
        // Remove the provider's catalog state entry.
        catalogState?.edit()?.remove(id)?.apply()
        credentialStore?.deleteStalkerCredentials(id)
    }

    // Favorites
    fun getFavoriteChannelIDs(): Flow<List<String>> = dao.getFavoriteChannelIDs()
    suspend fun setFavorite(channelID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertFavorite(FavoriteEntity(channelID, System.currentTimeMillis()))
        else dao.deleteFavorite(channelID)
    }

    fun getFavoriteMovieIDs(): Flow<List<String>> = dao.getFavoriteMovieIDs()
    suspend fun setMovieFavorite(movieID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertMovieFavorite(MovieFavoriteEntity(movieID, System.currentTimeMillis()))
        else dao.deleteMovieFavorite(movieID)
    }

    fun getFavoriteSeriesIDs(): Flow<List<String>> = dao.getFavoriteSeriesIDs()
    suspend fun setSeriesFavorite(seriesID: String, isFavorite: Boolean) {
        if (isFavorite) dao.insertSeriesFavorite(SeriesFavoriteEntity(seriesID, System.currentTimeMillis()))
        else dao.deleteSeriesFavorite(seriesID)
    }

    // History
    fun getHistory(limit: Int = 10): Flow<List<PlaybackHistoryEntity>> = dao.getHistory(limit)

    suspend fun addToHistory(
        channelID: String, 
        name: String, 
        streamURL: String, 
        thumbnailURL: String? = null, 
        positionSeconds: Double = 0.0,
        parentID: String? = null,
        contentType: String = "channel"
    ) {
        // lastPlayedAt is always the insert time, which is what getHistoryForContent compares
        // records by.
        dao.insertHistory(
            PlaybackHistoryEntity(
                channelID = channelID,
                name = name,
                streamURL = streamURL,
                thumbnailURL = thumbnailURL,
                lastPlayedAt = System.currentTimeMillis(),
                positionSeconds = positionSeconds,
                parentID = parentID,
                contentType = contentType
            )
        )
    }

    suspend fun getHistoryForContent(contentId: String): PlaybackHistoryEntity? {
        val local = dao.getHistoryForContent(contentId)
        val providers = dao.getAllProviders().first()
        // The type is guessed from ID substrings and "-ep-" is checked first, so an ID containing
        // both markers, such as "a-movie-b-ep-2", counts as an episode.
        val contentType = when {
            contentId.contains("-ep-") -> "episode"
            contentId.contains("-movie-") -> "movie"
            else -> "channel"
        }
        // With no local record, an empty stream URL is passed to the cloud ID mapping.
        val cloudId = cloudContentID(contentId, contentType, providers, local?.streamURL.orEmpty())
        // The second lookup is skipped when the cloud ID equals the local one. If both records
        // exist with equal lastPlayedAt, maxByOrNull keeps the first, so the local record wins.
        val cloud = if (cloudId == contentId) null else dao.getHistoryForContent(cloudId)
        // Prefer whichever record was played most recently.
        return listOfNotNull(local, cloud).maxByOrNull { it.lastPlayedAt }
    }

    suspend fun saveHistory(history: PlaybackHistoryEntity) {
        dao.insertHistory(history)
    }

    suspend fun syncFavoritesWithCloud(deviceID: String): Int {
        // execute() blocks, so the request runs on the IO dispatcher. Any exception is logged and
        // never reaches the caller.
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
                                // Each entry becomes an object such as
                                // {"item_id":"42","item_type":"movie"}.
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

                // use closes the response even when the status is not successful.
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

    private fun cloudProvider(provider: ProviderEntity): String =
        CloudContentIdentity.provider(provider.sourceKind, provider.endpoint, provider.username ?: provider.usernameHint)

}
