package com.norronix.app.data

import android.content.Context
import androidx.core.content.edit
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.StalkerDeviceCredentials
import com.norronix.app.security.ProviderCredentialStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

class DataRepository(
    private val dao: AkiDao,
    context: Context
) {
    private val credentialStore = ProviderCredentialStore(context)
    private val catalogState = context.getSharedPreferences("aki_catalog_state", Context.MODE_PRIVATE)
    private val syncState = context.getSharedPreferences("aki_sync", Context.MODE_PRIVATE)

    private val httpClient = OkHttpClient()

    // --------------------------------------------------------------------------------
    // Cloud provider synchronization
    // --------------------------------------------------------------------------------

    suspend fun pullProvidersFromCloud(deviceID: String): Boolean = withContext(Dispatchers.IO) {
        val url = "${apiV1BaseURL()}/sync/providers/$deviceID"
        val req = Request.Builder().url(url).get().build()
        httpClient.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw IllegalStateException("Provider sync failed (${resp.code})")
            }
            // An empty body becomes an object with no "providers" key and fails the check below.
            val bodyStr = resp.body?.string() ?: "{}"
            val rootObj = Json.parseToJsonElement(bodyStr).jsonObject
            val arrayEl = rootObj["providers"]?.jsonArray
                ?: throw IllegalStateException("Provider sync response is incomplete")

            // The current rows are read once, so matching runs against this snapshot plus the
            // providers created during this loop.
            val allProviders = dao.getAllProviders().first()
            val providersByCloudKey = allProviders
                .associateBy(CloudSyncContract::providerKey)
                .toMutableMap()

            var changed = false
            for (el in arrayEl) {
                val obj = el.jsonObject
                val sourceKind = obj["source_kind"]?.jsonPrimitive?.contentOrNull ?: continue
                // Unknown kinds and entries without an endpoint are skipped, not treated as
                // errors.
                if (sourceKind !in setOf("xtream", "m3u", "stalker", "xmltv")) continue

                val endpoint = obj["endpoint"]?.jsonPrimitive?.contentOrNull ?: continue
                val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Provider"
                val sharedStalkerCredentials = obj["stalker_credentials"]
                    ?.takeUnless { it == JsonNull }
                    ?.let {
                        Json { ignoreUnknownKeys = true }
                            .decodeFromJsonElement(StalkerDeviceCredentials.serializer(), it)
                    }
                // For Stalker, the shared credentials take priority: their MAC address acts as the
                // username and their password replaces the plain password field.
                val username = sharedStalkerCredentials?.macAddress
                    ?: obj["username_hint"]?.jsonPrimitive?.contentOrNull
                val password = sharedStalkerCredentials?.password
                    ?: obj["password"]?.jsonPrimitive?.contentOrNull
                // Throwing here aborts the rest of the loop. Providers already created or updated
                // earlier in this response stay saved.
                if (sourceKind == "xtream" && (username.isNullOrBlank() || password.isNullOrBlank())) {
                    throw IllegalStateException("Shared Xtream credentials are incomplete")
                }
                if (sourceKind == "stalker" && username.isNullOrBlank()) {
                    throw IllegalStateException("Shared Stalker credentials are incomplete")
                }

                // The match key uses only kind, endpoint and username. A renamed provider or a new
                // password updates the existing row, but a different username creates a new
                // provider.
                val matchKey = "aki-provider-v2|" +
                    CloudContentIdentity.provider(sourceKind, endpoint, username)
                val matchedProvider = providersByCloudKey[matchKey]

                if (matchedProvider == null) {
                    // Create locally
                    val newProv = saveProvider(name, sourceKind, endpoint, username, password)
                    sharedStalkerCredentials?.let { credentialStore.saveStalkerCredentials(newProv.id, it) }
                    // Registering the new provider means a later entry with the same key in this
                    // response updates it instead of inserting a duplicate.
                    providersByCloudKey[matchKey] = newProv
                    // A freshly pulled provider has no local edits, so any leftover dirty marker
                    // for this id is cleared.
                    syncState.edit { remove("provider_${newProv.id}") }
                    changed = true
                } else {
                    // Preserve newer local work.
                    if (isProviderDirty(matchedProvider.id)) continue

                    val persistedStalkerCredentials =
                        if (sourceKind == "stalker") {
                            credentialStore.loadStalkerCredentials(matchedProvider.id)
                        } else {
                            null
                        }
                    // A missing password in the response keeps the stored one instead of clearing
                    // it.
                    val nextPassword = password ?: matchedProvider.password
                    // Stalker secrets live in the credential store, not the row, so the row
                    // password isn't compared for Stalker. Credentials the response omits count as
                    // unchanged.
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
                        credentialStore.saveStalkerCredentials(
                            matchedProvider.id,
                            it
                        )
                    }
                    val updated = matchedProvider.copy(
                        name = name,
                        endpoint = endpoint,
                        password = if (sourceKind == "stalker") null else nextPassword,
                        lastSyncedAt = null
                    )

                    // Clearing lastSyncedAt and the catalog flag makes the next catalog load
                    // refetch this provider's content.
                    dao.updateProvider(updated)
                    // Reset the provider's catalog state
                    catalogState.edit { putBoolean(matchedProvider.id, false) }
                    changed = true
                }
            }
            // True only when at least one provider was created or updated.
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

    suspend fun updateSettings(settings: SettingsEntity) {
        dao.insertSettings(settings)
    }

    // --------------------------------------------------------------------------------
    // Connection Verifiers
    // --------------------------------------------------------------------------------

    suspend fun verifyProvider(
        kind: String,
        endpoint: String,
        user: String,
        pass: String
    ): Boolean = withContext(Dispatchers.IO) {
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

    private companion object {
    }
}
