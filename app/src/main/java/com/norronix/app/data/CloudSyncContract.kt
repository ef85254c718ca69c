/*
 * Turns provider and playback-history records into JSON objects for cloud sync and reads history
 * objects back. Outgoing play times are always written as epoch seconds. Incoming ones are
 * converted back to milliseconds, and records with invalid fields are rejected.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.StalkerDeviceCredentials
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object CloudSyncContract {
    /**
     * Values at or above 100_000_000_000 count as milliseconds: 1_700_000_000_000 becomes
     * 1_700_000_000, while 1_700_000_000 is already seconds and passes through unchanged.
     */
    fun epochSeconds(value: Long): Long = if (value >= 100_000_000_000L) value / 1000L else value

    /**
     * A versioned prefix is put before the identity; the stored username wins over usernameHint
     * when both exist.
     */
    fun providerKey(provider: ProviderEntity): String =
        "aki-provider-v2|" + CloudContentIdentity.provider(
            provider.sourceKind,
            provider.endpoint,
            provider.username ?: provider.usernameHint
        )

    fun providerItem(
        provider: ProviderEntity,
        credentials: StalkerDeviceCredentials? = null
    ): JsonObject = buildJsonObject {
        put("provider_key", providerKey(provider))
        put("name", provider.name)
        // The source kind is trimmed and lowercased, while the endpoint is only trimmed, so its
        // letter case is kept.
        put("source_kind", provider.sourceKind.trim().lowercase())
        put("endpoint", provider.endpoint.trim())
        put("username_hint", provider.username ?: provider.usernameHint)
        // Device credentials, when given, supply the password and are also embedded in full;
        // without them the provider's own password is sent.
        put("password", credentials?.password ?: provider.password)
        credentials?.let {
            put("stalker_credentials", Json.encodeToJsonElement(StalkerDeviceCredentials.serializer(), it))
        }
    }

    fun historyItem(item: PlaybackHistoryEntity): JsonObject = buildJsonObject {
        put("item_id", item.channelID)
        put("item_type", item.contentType)
        put("item_name", item.channelName)
        put("position_sec", item.positionSeconds)
        put("played_at", epochSeconds(item.lastPlayedAt))
        put("stream_url", item.streamURL)
        put("thumbnail_url", item.thumbnailURL)
        put("parent_id", item.parentID)
    }

    fun parseHistory(item: JsonObject): PlaybackHistoryEntity? {
        // A missing key or a JSON null for id, play time or position makes the whole record
        // unusable. A non-primitive value makes jsonPrimitive throw instead.
        val itemID = item["item_id"]?.jsonPrimitive?.contentOrNull ?: return null
        val playedAt = item["played_at"]?.jsonPrimitive?.longOrNull ?: return null
        val position = item["position_sec"]?.jsonPrimitive?.doubleOrNull ?: return null
        // NaN, infinite or negative positions and negative times are rejected. Optional fields
        // fall back to "Unknown", an empty stream URL and type "channel".
        if (!position.isFinite() || position < 0 || playedAt < 0) return null
        return PlaybackHistoryEntity(
            channelID = itemID,
            channelName = item["item_name"]?.jsonPrimitive?.contentOrNull ?: "Unknown",
            streamURL = item["stream_url"]?.jsonPrimitive?.contentOrNull ?: "",
            thumbnailURL = item["thumbnail_url"]?.jsonPrimitive?.contentOrNull,
            lastPlayedAt = epochMillis(playedAt),
            positionSeconds = position,
            parentID = item["parent_id"]?.jsonPrimitive?.contentOrNull,
            contentType = item["item_type"]?.jsonPrimitive?.contentOrNull ?: "channel"
        )
    }

    /**
     * This reverses epochSeconds: 1_700_000_000 becomes 1_700_000_000_000, and a value already in
     * milliseconds is kept.
     */
    fun epochMillis(value: Long): Long = if (value < 100_000_000_000L) value * 1000L else value
}
