/*
 * Asks a cloud EPG service to refresh the programme guide for one category of an Xtream provider,
 * then reads the stored programmes back and saves them locally. The class is called like a
 * function. It first POSTs a refresh request carrying the provider credentials and the channels'
 * stream IDs. It then GETs a time window of programmes keyed by EPG channel ID and writes them
 * through the repository DAO. It returns the programmes keyed by local channel ID. Missing
 * credentials, HTTP errors and thrown exceptions all yield an empty map, while
 * CancellationException is rethrown.
 */
package com.norronix.app.data

import android.util.Log
import com.norronix.app.data.entities.EPGProgramEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ProgramEntry
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the inputs for one refresh; the repository supplies the base URL, HTTP client, URL
 * encoding and DAO.
 */
internal class CloudCategoryRefresh(
    private val provider: ProviderEntity,
    private val categoryChannels: List<Channel>,
    private val repository: DataRepository,
    private val categoryID: String,
    private val deviceID: String
) {
    /**
     * The returned map goes from a local channel ID of the form "<providerId>-ch-<epgChannelID>"
     * to that channel's programmes, sorted by start time.
     */
    suspend operator fun invoke(): Map<String, List<ProgramEntry>> {
        try {
            // The comparison ignores case, so "Xtream" also passes; any other source kind returns
            // before any network call.
            if (provider.sourceKind.lowercase() != "xtream") {
                Log.i("AkiCloudEPG", "Skipping cloud refresh for non-Xtream provider=${provider.id}")
                return emptyMap()
            }
            // A null or blank username or password ends the refresh with an empty map, because the
            // payload sends both.
            val username = provider.username?.takeIf { it.isNotBlank() } ?: return emptyMap()
            val password = provider.password?.takeIf { it.isNotBlank() } ?: return emptyMap()
            // At most CLOUD_EPG_CATEGORY_CHANNEL_LIMIT channels are sent, while max_channels below
            // uses the separate immediate limit.
            val channels = categoryChannels.take(DataRepository.CLOUD_EPG_CATEGORY_CHANNEL_LIMIT)
            if (channels.isEmpty()) return emptyMap()

            val baseURL = repository.apiV1BaseURL()
            val refreshPayload = buildJsonObject {
                put("device_id", deviceID)
                put("provider_id", provider.id)
                put("category_id", categoryID)
                put("max_channels", DataRepository.CLOUD_EPG_IMMEDIATE_CHANNEL_LIMIT)
                put("process_now", true)
                put("credentials", buildJsonObject {
                        put("provider_type", "xtream")
                        put("server_url", provider.endpoint)
                        put("username", username)
                        put("password", password)
                        put("user_agent", "IPTVSmartersPro")
                })
                put("channels", buildJsonArray {
                    channels.forEach { channel ->
                        val streamID = channel.id.substringAfter("-ch-", "")
                        if (streamID.isNotBlank()) {
                            addJsonObject {
                                put("category_id", categoryID)
                                put("stream_id", streamID)
                                // epg_channel_id is included only when the channel has a tvgID.
                                channel.tvgID?.let { put("epg_channel_id", it) }
                            }
                        }
                    }
                })
            }
            val refreshRequest = Request.Builder()
                .url("$baseURL/epg/refresh/category")
                .post(refreshPayload.toString().toRequestBody("application/json".toMediaType()))
                .build()
            // use closes the response. The body is read only for logging, truncated to 120 or 160
            // characters, and a success leads on to the separate read request below.
            repository.httpClient.newCall(refreshRequest).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(
                        "AkiCloudEPG",
                        "Refresh kick failed provider=${provider.id} category=$categoryID http=${response.code} body=${body.take(120)}"
                    )
                    return emptyMap()
                }
                Log.i(
                    "AkiCloudEPG",
                    "Refresh kick accepted provider=${provider.id} category=$categoryID body=${body.take(160)}"
                )
            }

            // Read back the category's programs from one hour ago up to one day ahead.
            val now = System.currentTimeMillis() / 1000
            // Times are Unix seconds: with now = 1000000 the window is from 996400 to 1086400.
            val from = now - 3600
            val to = now + 86400
            // Provider ID, category ID and device ID are URL-encoded; from and to are plain
            // integers.
            val readURL =
                "$baseURL/epg/providers/${repository.urlEncode(provider.id)}/categories/${repository.urlEncode(categoryID)}?device_id=${repository.urlEncode(deviceID)}&from=$from&to=$to"
            val readRequest = Request.Builder().url(readURL).build()
            repository.httpClient.newCall(readRequest).execute().use { response ->
                val body = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    Log.w(
                        "AkiCloudEPG",
                        "Cloud category read failed provider=${provider.id} category=$categoryID http=${response.code} body=${body.take(120)}"
                    )
                    return emptyMap()
                }
                // A missing programs_by_channel object returns an empty map, and a body that is
                // not a JSON object throws into the generic catch.
                val programsByChannel = Json { ignoreUnknownKeys = true }.parseToJsonElement(body)
                    .jsonObject["programs_by_channel"]?.jsonObject
                    ?: return emptyMap()
                val result = mutableMapOf<String, List<ProgramEntry>>()
                val entityRows = mutableListOf<EPGProgramEntity>()
                programsByChannel.forEach { (epgChannelID, value) ->
                    val channelID = "${provider.id}-ch-$epgChannelID"
                    val programs = value.jsonArray.mapNotNull { element ->
                        val item = element.jsonObject
                        // Entries without a title, or without a numeric start or end, are dropped;
                        // summary and provider_program_id are optional.
                        val title = item["title"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                        val start = item["start"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                        val end = item["end"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                        val summary = item["summary"]?.jsonPrimitive?.contentOrNull
                        val providerProgramID = item["provider_program_id"]?.jsonPrimitive?.contentOrNull
                        // The ID uses provider_program_id when present, otherwise start, end and
                        // the title's hash, so the same programme data always yields the same ID.
                        ProgramEntry(
                            id = if (providerProgramID != null) "cloud-${provider.id}-$epgChannelID-$providerProgramID" else "cloud-${provider.id}-$epgChannelID-$start-$end-${title.hashCode()}",
                            channelID = channelID,
                            title = title,
                            summary = summary,
                            startDateEpoch = start,
                            endDateEpoch = end
                        )
                    }.sortedBy { it.startDateEpoch }
                    // Channels left with no valid programmes appear neither in the result nor in
                    // the saved rows.
                    if (programs.isNotEmpty()) {
                        result[channelID] = programs
                        entityRows += programs.map { program ->
                                EPGProgramEntity(
                                    id = program.id,
                                    channelID = channelID,
                                    title = program.title,
                                    summary = program.summary,
                                    startEpoch = program.startDateEpoch,
                                    endEpoch = program.endDateEpoch,
                                    providerID = provider.id
                                )
                        }
                    }
                }
                // All rows are written in one batch insert after parsing finishes, and nothing is
                // written when no programme was parsed.
                if (entityRows.isNotEmpty()) {
                    repository.dao.insertEPGPrograms(entityRows)
                    Log.i(
                        "AkiCloudEPG",
                        "Saved cloud EPG provider=${provider.id} category=$categoryID channels=${result.size} programs=${entityRows.size}"
                    )
                } else {
                    Log.i("AkiCloudEPG", "Cloud EPG empty provider=${provider.id} category=$categoryID")
                }
                return result
            }
        } catch (error: CancellationException) {
            // Rethrown so a caller's cancellation propagates instead of being turned into an empty
            // result.
            throw error
        } catch (error: Exception) {
            // Network, HTTP-client and JSON errors all end here: they are logged with the provider
            // and category, and an empty map is returned.
            Log.e("AkiCloudEPG", "Cloud category refresh failed provider=${provider.id} category=$categoryID", error)
            return emptyMap()
        }
    }
}
