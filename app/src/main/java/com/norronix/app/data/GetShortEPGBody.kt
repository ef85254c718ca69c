/*
 * Returns the short program guide for one channel, answering from the local database when a cached
 * program is airing right now. Otherwise it fetches from a Stalker portal or the Xtream player API
 * and writes the entries to the database before returning them. Both the cache lookup and the
 * stored rows use the same channel key built from the provider id and stream id. Failures and
 * other provider kinds give an empty list.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.ProgramEntry
import com.norronix.app.networking.StalkerPortalService
import java.util.concurrent.CancellationException

internal suspend fun DataRepository.getShortEPGBody(provider: ProviderEntity, streamID: String): List<ProgramEntry> {
    // With provider "p1" and stream "42" the key is "p1-ch-42".
    val channelID = "${provider.id}-ch-$streamID"
    // The normalized base URL is only used by the Xtream request further down.
    var baseUrl = provider.endpoint.trim()
    if (!baseUrl.startsWith("http")) baseUrl = "http://$baseUrl"
    if (baseUrl.endsWith("/")) baseUrl = baseUrl.removeSuffix("/")

    // Check the database first
    val now = System.currentTimeMillis() / 1000
    val cached = dao.getEPGProgramsForChannel(channelID, now)
    
    // Check if we have at least one program currently ongoing
    val hasCurrent = cached.any { it.startEpoch <= now && it.endEpoch > now }
    // A cache holding only past or future programs falls through to a network fetch.
    if (cached.isNotEmpty() && hasCurrent) {
        return cached.map { entity ->
            ProgramEntry(
                id = entity.id,
                channelID = entity.channelID,
                title = entity.title,
                summary = entity.summary,
                startDateEpoch = entity.startEpoch,
                endDateEpoch = entity.endEpoch,
                cast = entity.cast
            )
        }
    }

    if (provider.sourceKind.equals("stalker", ignoreCase = true)) {
        val store = credentialStore ?: return emptyList()
        return try {
            val programs = StalkerPortalService(store, httpClient)
                .fetchShortEPG(provider.id, provider.endpoint, streamID, channelID)
            // Empty results are not stored, so the next call tries the network again.
            if (programs.isNotEmpty()) {
                // Stalker rows keep the ids from the service and are stored without cast.
                dao.insertEPGPrograms(programs.map { entry ->
                    EPGProgramEntity(
                        id = entry.id,
                        channelID = channelID,
                        title = entry.title,
                        summary = entry.summary,
                        startEpoch = entry.startDateEpoch,
                        endEpoch = entry.endDateEpoch,
                        providerID = provider.id,
                    )
                })
            }
            android.util.Log.i("AkiEPG", "Stalker guide channel=$channelID programs=${programs.size}")
            programs
        } catch (error: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow a cancelled
            // coroutine.
            throw error
        } catch (e: Exception) {
            // Guide data is optional; fall back to an empty list
            android.util.Log.w("AkiEPG", "Stalker guide unavailable channel=$channelID")
            emptyList()
        }
    }

    // Any kind other than Stalker or Xtream gets no guide.
    if (provider.sourceKind.lowercase() != "xtream") {
        android.util.Log.w("EPG_DEBUG", "[$channelID] Skipping non-Xtream provider")
        return emptyList()
    }

    val urlString = "$baseUrl/player_api.php?username=${urlEncode(provider.username.orEmpty())}&password=${urlEncode(provider.password.orEmpty())}&action=get_short_epg&stream_id=$streamID"

    return try {
        val request = okhttp3.Request.Builder().url(urlString).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                android.util.Log.e("EPG_DEBUG", "[$channelID] HTTP ${response.code}")
                emptyList()
            } else {
                val body = response.body?.string() ?: ""
                android.util.Log.d("EPG_DEBUG", "[$channelID] Body: ${body.take(100)}... (${body.length} bytes)")
                
                // The parser's channel id is replaced so returned entries carry the same key as
                // the stored rows.
                val programs = xtreamService.parseShortEPG(body).map { program ->
                    program.copy(channelID = channelID)
                }
                android.util.Log.d("EPG_DEBUG", "[$channelID] Parsed ${programs.size} items")
                
                if (programs.isNotEmpty()) {
                    dao.insertEPGPrograms(programs.map { entry ->
                        EPGProgramEntity(
                            id = java.util.UUID.randomUUID().toString(),
                            channelID = channelID,
                            title = entry.title,
                            summary = entry.summary,
                            startEpoch = entry.startDateEpoch,
                            endEpoch = entry.endDateEpoch,
                            providerID = provider.id
                        )
                    })
                    android.util.Log.d("EPG_DEBUG", "[$channelID] Saved to DB")
                }
                // The returned entries keep the parser's ids, not the random ids written to the
                // database.
                programs
            }
        }
    } catch (e: Exception) {
        // Network, parse and database-insert failures all end here as an empty list.
        android.util.Log.e("EPG_DEBUG", "[$channelID] Error: ${e.message}", e)
        emptyList()
    }
}
