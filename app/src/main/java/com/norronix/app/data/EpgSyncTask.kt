package com.norronix.app.data

import android.util.Log
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.networking.HTTPClient
import com.norronix.app.networking.XMLTVEPGService
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.first
import okhttp3.Request

internal class EpgSyncTask(
    private val provider: ProviderEntity,
    private val repository: DataRepository,
) {
    suspend operator fun invoke(): Int {
        // An XMLTV source's guide goes to the cached channels it matches (tvg-id, then name), stored
        // under the XMLTV source's id.
        if (provider.sourceKind.lowercase() == "xmltv") return try {
            val channels = repository.dao.getAllCachedChannels().first().map {
                Channel(it.id, it.name, it.groupID, it.streamURL, it.logoURL, it.tvgID)
            }
            val guide = XMLTVEPGService(HTTPClient(repository.httpClient)).fetchEPG(provider.endpoint, channels)
            val rows = guide.entriesByChannel.values.flatten().map {
                EPGProgramEntity(it.id, it.channelID, it.title, it.summary, it.startDateEpoch, it.endDateEpoch, provider.id)
            }
            rows.chunked(500).forEach { repository.dao.insertEPGPrograms(it) }
            Log.d("DataRepository", "Synced ${rows.size} XMLTV programs for ${provider.name}")
            rows.size
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DataRepository", "Error syncing XMLTV guide: ${e.message}")
            0
        }
        // Otherwise only Xtream sources are synced, matched case-insensitively; any other kind
        // returns 0 without a request.
        if (provider.sourceKind.lowercase() != "xtream") return 0
        
        // Normalize the endpoint: add a scheme if missing and drop a trailing slash
        val base = provider.endpoint.trim().let { if (it.startsWith("http")) it else "http://$it" }.let {
            // Only one trailing slash is removed, so "host//" becomes "host/".
            if (it.endsWith("/")) it.removeSuffix("/") else it
        }
        val username = provider.username
        val password = provider.password
        // A single request returns the program table for all channels, keyed by channel
        val url = "$base/player_api.php?username=${repository.urlEncode(username.orEmpty())}&password=${repository.urlEncode(password.orEmpty())}&action=get_simple_data_table"
        
        // Logs the base instead of the full URL, which carries the password in its query.
        Log.d("DataRepository", "Syncing EPG from: $base")
        
        try {
            val request = Request.Builder()
                .url(url)
                .build()
                
            repository.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    Log.e("DataRepository", "EPG fetch failed with code ${response.code}")
                    // A failed fetch, an empty table and a thrown error all return 0, so callers
                    // cannot tell them apart.
                    return 0
                }
                
                // A missing body is parsed as an empty string and ends in the empty-table return.
                val body = response.body?.string() ?: ""
                val dataTable = repository.xtreamService.parseSimpleDataTable(body, provider.id)
                
                if (dataTable.isEmpty()) {
                    Log.w("DataRepository", "EPG data table was empty for ${provider.name}")
                    return 0
                }
                
                // Flatten into a single list for batch insert
                val allPrograms = mutableListOf<EPGProgramEntity>()
                for ((channelId, programs) in dataTable) {
                    for (program in programs) {
                        allPrograms.add(
                            EPGProgramEntity(
                                UUID.randomUUID().toString(),
                                channelId,
                                program.title,
                                program.summary,
                                program.startDateEpoch,
                                program.endDateEpoch,
                                provider.id
                            )
                        )
                    }
                }
                
                // Insert in batches of 500
                // Each chunk is a separate insert: 1201 programs make 500, 500 and 201. If a later
                // chunk throws, earlier ones stay written while 0 is returned.
                for (chunk in allPrograms.chunked(500)) {
                    repository.dao.insertEPGPrograms(chunk)
                }
                
                Log.d("DataRepository", "Synced ${allPrograms.size} EPG programs for ${provider.name}")
                return allPrograms.size
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e("DataRepository", "Error syncing EPG: ${e.message}")
            return 0
        }
    }
}
