package com.norronix.app.data

import android.content.SharedPreferences
import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CloudContentIdentity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DataRepository(
    private val dao: AkiDao,
    private val syncState: SharedPreferences?,
    private val httpClient: OkHttpClient,
) {
    fun cloudContentID(
        id: String,
        kind: String,
        providers: List<ProviderEntity>,
        streamURL: String = "",
    ): String {
        // IDs that already parse as cloud IDs are returned unchanged, so calling this twice is
        // harmless.
        if (CloudContentIdentity.parse(id) != null) return id
        // The first provider whose ID plus a dash prefixes the local ID wins; if none matches, the
        // ID is returned as is.
        val provider = providers.firstOrNull { id.startsWith("${it.id}-") } ?: return id
        val rawID = when (kind) {
            "movie" -> id.removePrefix("${provider.id}-movie-")
            "series" -> id.removePrefix("${provider.id}-series-")
            "episode" -> id.substringAfterLast("-ep-")
            else -> id.removePrefix("${provider.id}-ch-")
        }
        // For m3u sources with a stream URL, the cloud ID comes from a digest of the URL rather
        // than the local ID.
        val stableID = if (provider.sourceKind == "m3u" && streamURL.isNotBlank()) {
            CloudContentIdentity.digest(streamURL)
        } else {
            rawID
        }
        return CloudContentIdentity.content(cloudProvider(provider), kind, stableID)
    }

    fun localHistoryID(
        id: String,
        parentID: String?,
        providers: List<ProviderEntity>,
    ): String {
        val identity = CloudContentIdentity.parse(id) ?: return id
        val provider = providers.firstOrNull { cloudProvider(it) == identity.provider }
            ?: return id
        // An m3u cloud ID may hold a URL digest, which cannot be turned back into a local ID, so
        // it is kept.
        if (provider.sourceKind == "m3u") return id
        return when (identity.kind) {
            "movie" -> "${provider.id}-movie-${identity.rawID}"
            "series" -> "${provider.id}-series-${identity.rawID}"
            "episode" -> if (provider.sourceKind == "stalker") {
                // Stalker episode IDs embed the series ID; without a parent the cloud ID is
                // returned unchanged.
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

    private fun pendingHistoryRemovals(): List<JsonObject> {
        // With no prefs this is empty; values that are not strings or not JSON objects are
        // skipped.
        return syncState?.all.orEmpty()
            .filterKeys { it.startsWith("history_removed_") }
            .values
            .mapNotNull { value -> runCatching { Json.parseToJsonElement(value as String).jsonObject }.getOrNull() }
    }

    suspend fun removeContinueHistory(contentID: String, parentID: String? = null) {
        withContext(Dispatchers.IO) {
            val providers = dao.getAllProviders().first()
            val history = dao.getHistory(Int.MAX_VALUE).first()
            // If contentID is not in history, selectedKey stays null and only exact or parent
            // matches are removed.
            val selected = history.firstOrNull { it.channelID == contentID }
            val selectedKey = selected?.let {
                cloudContentID(it.channelID, it.contentType, providers, it.streamURL)
            }
            // Timestamps are in seconds.
            val now = System.currentTimeMillis() / 1_000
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
                // The removal entry has an empty name and zero position, and carries the removal
                // time in both timestamps.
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
                // With no syncState, saved is null and the local delete still happens without a
                // recorded removal.
                if (saved == false) {
                    throw IllegalStateException("Could not save removal")
                }
                dao.deleteHistory(item.channelID)
            }
        }
    }

    suspend fun pushHistoryToCloud(deviceID: String) {
        withContext(Dispatchers.IO) {
            // An empty history still sends any stored removals.
            val history = dao.getHistory(Int.MAX_VALUE).firstOrNull().orEmpty()
            val providers = dao.getAllProviders().first()
            val baseURL = apiV1BaseURL()
            val payload = buildJsonObject {
                put("history", buildJsonArray {
                    // Stored removals are not cleared here, so every push sends them again ahead
                    // of the live items.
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
            // A non-2xx response throws with its status code.
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("History upload failed (${response.code})")
            }
        }
    }

}
