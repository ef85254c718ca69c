package com.norronix.app.data

import android.util.Log
import com.norronix.app.data.dao.AkiDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

class DataRepository(
    private val dao: AkiDao,
    private val httpClient: OkHttpClient
) {
    // Downloads remote history (including deletions) and merges it into the local database.
    suspend fun pullHistoryFromCloud(deviceID: String): Unit = withContext(Dispatchers.IO) {
        val base = apiV1BaseURL()
        val request = Request.Builder()
            .url("$base/sync/history/$deviceID?include_deleted=true")
            .get()
            .build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("History download failed (${response.code})")
            // An empty body or a payload without a "history" array ends the merge silently without
            // error.
            val body = response.body?.string() ?: return@withContext
            val root = Json { ignoreUnknownKeys = true }.parseToJsonElement(body) as? JsonObject ?: return@withContext
            val array = root["history"] as? JsonArray ?: return@withContext
            val providers = dao.getAllProviders().first()
            val tombstones = pendingHistoryRemovals().associate { raw ->
                raw["item_id"]!!.jsonPrimitive.content to raw["deleted_at"]!!.jsonPrimitive.long
            }
            // Int.MAX_VALUE loads all local history. Several rows can map to one cloud ID, so they
            // are grouped.
            val allLocal = dao.getHistory(Int.MAX_VALUE).first().groupBy { cloudContentID(it.channelID, it.contentType, providers, it.streamURL) }

            for (item in array) {
                val entry = item as? JsonObject ?: continue
                val itemID = entry["item_id"]?.jsonPrimitive?.contentOrNull ?: continue
                // When several local rows share the cloud ID, the most recently played one
                // supplies the local ID.
                val localID = allLocal[itemID]?.maxByOrNull { it.lastPlayedAt }?.channelID
                    ?: localHistoryID(itemID, entry["parent_id"]?.jsonPrimitive?.contentOrNull, providers)
                val deleted = entry["deleted_at"]?.jsonPrimitive?.longOrNull ?: 0L
                // A local pending removal can postpone the deletion time but never cancel it. For
                // example, remote 100 and local 150 give 150, and with no local entry the remote
                // value stands.
                val deletedAt = maxOf(deleted, tombstones[itemID] ?: 0L)
                val playedAt = entry["played_at"]?.jsonPrimitive?.longOrNull ?: 0L

                if (deletedAt > 0L && deletedAt >= CloudSyncContract.epochSeconds(playedAt)) {
                    // The deletion is not older than the last play: remove the matching local entries played up to it.
                    val candidates = allLocal[itemID].orEmpty().ifEmpty { listOfNotNull(dao.getHistoryForContent(localID)) }
                    candidates.filter { CloudSyncContract.epochSeconds(it.lastPlayedAt) <= deletedAt }
                        .forEach { dao.deleteHistory(it.channelID) }
                    continue
                }

                val cloud = CloudSyncContract.parseHistory(entry) ?: continue
                val translated = cloud.copy(
                    channelID = localID,
                    parentID = cloud.parentID?.let { localHistoryID(it, null, providers) }
                )
                val old = dao.getHistoryForContent(translated.channelID)
                // The newer play time wins. On a tie the local row is kept.
                if (old != null && old.lastPlayedAt >= translated.lastPlayedAt) continue
                // A blank remote stream URL keeps the existing local one rather than erasing it.
                dao.insertHistory(translated.copy(streamURL = translated.streamURL.ifBlank { old?.streamURL ?: "" }))
            }
            Log.i("AkiSync", "Successfully merged remote history")
        }
    }
}
