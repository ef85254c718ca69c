package com.norronix.app.data

import android.content.SharedPreferences
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.security.ProviderCredentialStore
import java.net.URLEncoder
import java.util.UUID
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

// Handles caching, storage, and data sync
class DataRepository(
    private val dao: AkiDao,
    private val httpClient: OkHttpClient,
    private val credentialStore: ProviderCredentialStore? = null,
    private val catalogState: SharedPreferences? = null
) {
    suspend fun movieDetailsFromCache(movie: Movie): Movie {
        return withContext(Dispatchers.IO) {
            dao.getCachedMovieByID(movie.id)?.let { cached ->
                movie.copy(summary = cached.summary, cast = cached.cast)
            } ?: movie
        }
    }

    suspend fun seriesDetailsFromCache(series: Series): Series {
        return withContext(Dispatchers.IO) {
            dao.getCachedSeriesByID(series.id)?.let { cached ->
                series.copy(summary = cached.summary, cast = cached.cast)
            } ?: series
        }
    }

    fun hasCompleteCatalog(providerID: String): Boolean {
        val state = catalogState ?: return false
        return state.getBoolean(providerID, false)
    }

    fun getProviders(): Flow<List<ProviderEntity>> = dao.getAllProviders()
    private fun apiV1BaseURL(): String {
        val trimmed = "https://www.mediahub.example/api".trim().trimEnd('/')
        return if (trimmed.endsWith("/v1")) trimmed else "$trimmed/v1"
    }

    private fun urlEncode(value: String): String = URLEncoder.encode(value, Charsets.UTF_8.name())

    suspend fun detectProviderEpgOffset(providerID: String): Int = withContext(Dispatchers.IO) {
        val provider = dao.getProviderById(providerID) ?: return@withContext 0
        
        if (provider.sourceKind != "xtream") return@withContext 0
        
        try {
            val base = provider.endpoint.trim().let { e -> 
                val withProto = if (e.startsWith("http")) e else "http://$e"
                if (withProto.endsWith("/")) withProto.removeSuffix("/") else withProto
            }
            val url = "$base/player_api.php?username=${provider.username}&password=${provider.password}"
            val request = Request.Builder().url(url).build()
            httpClient.newCall(request).execute().use { response ->
                val body = response.body?.string() ?: ""
                val json = Json { ignoreUnknownKeys = true }
                val root = json.parseToJsonElement(body).jsonObject
                val serverInfo = root["server_info"]?.jsonObject
                
                val serverTimestamp = serverInfo?.get("timestamp_now")?.jsonPrimitive?.longOrNull
                val serverTimeStr = serverInfo?.get("time_now")?.jsonPrimitive?.content
                
                if (serverTimestamp != null && serverTimeStr != null) {
                    val fmt = java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.US)
                    fmt.timeZone = java.util.TimeZone.getTimeZone("UTC")
                    val parsedTime = fmt.parse(serverTimeStr)
                    if (parsedTime != null) {
                        val serverUtcTimestamp = parsedTime.time / 1000
                        val offsetHours = ((serverTimestamp - serverUtcTimestamp) / 3600.0).roundToLong().toInt()
                        Log.d("AkiData", "Detected EPG offset for ${provider.name}: $offsetHours hours")
                        return@withContext offsetHours
                    }
                }
            }
        } catch (e: Exception) {
            Log.e("AkiData", "Error detecting EPG offset: ${e.message}")
        }
        return@withContext 0
    }

    suspend fun updateProviderEpgOffset(providerID: String, offsetHours: Int) {
        val provider = dao.getProviderById(providerID) ?: return
        dao.insertProvider(provider.copy(epgOffsetHours = offsetHours))
    }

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
            normalizedHost = user,
            createdAt = System.currentTimeMillis()
        )
        if (kind.equals("stalker", ignoreCase = true)) {
            val store = checkNotNull(credentialStore) { "Stalker credential storage is unavailable" }
            store.saveStalkerCredentials(entity.id, StalkerDeviceCredentials(mac = user.orEmpty(), password = pass))
            entity = entity.copy(password = null)
        }
        dao.insertProvider(entity)
        markProviderDirty(entity.id)
        return entity
    }

    suspend fun updateProvider(provider: ProviderEntity) {
        val storedProvider = if (provider.sourceKind.equals("stalker", ignoreCase = true)) {
            val store = checkNotNull(credentialStore) { "Stalker credential storage is unavailable" }
            val existing = store.loadStalkerCredentials(provider.id)
            store.saveStalkerCredentials(
                provider.id,
                StalkerDeviceCredentials(
                    mac = provider.username.orEmpty(),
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

}
