package com.norronix.app.data

import android.content.SharedPreferences
import android.util.Log
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Cloud sync routines that push and pull settings and providers between the local database and the server.
class DataRepository(
    private val dao: AkiDao,
    private val httpClient: OkHttpClient,
    private val credentialStore: ProviderCredentialStore?,
    private val syncState: SharedPreferences?,
) {

    private companion object

    suspend fun pushSettingsToCloud(deviceID: String): Unit = withContext(Dispatchers.IO) {
        try {
            // Nothing is sent until a local settings row exists.
            val settings = dao.getSettings().firstOrNull() ?: return@withContext
            val apiBase = apiV1BaseURL()
            val payload = buildJsonObject {
                putJsonObject("settings") {
                    // A null interval is omitted, so the server may receive an empty "settings"
                    // object.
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
                // With no local settings row, remote values are dropped rather than used to create
                // one.
                val existing = dao.getSettings().firstOrNull() ?: return@withContext

                // A missing or non-integer remote value keeps the local one, so a pull can never
                // clear the interval to null.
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
     * Unlike the settings calls, failures here propagate: a non-2xx response throws and leaves
     * every marker in place.
     */
    suspend fun pushProvidersToCloud(deviceID: String) = withContext(Dispatchers.IO) {
        // An empty or absent provider list still posts an empty "providers" array.
        val localProviders = dao.getAllProviders().firstOrNull() ?: emptyList()
        // Markers are read before the body is built, so a marker rewritten during the upload
        // differs from its snapshot and stays pending. With no syncState every snapshot is null
        // and nothing is cleared.
        val uploadedHashes = localProviders.associate { it.id to syncState?.getString("provider_${it.id}", null) }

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
            uploadedHashes.forEach { (id, hash) ->
                if (hash != null) {
                    val currentHash = syncState?.getString("provider_$id", null)
                    if (currentHash == hash) {
                        syncState?.edit()?.remove("provider_$id")?.apply()
                    }
                }
            }
        }
    }

}
