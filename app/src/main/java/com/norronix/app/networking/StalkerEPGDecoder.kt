/*
 * Turns a Stalker EPG JSON reply into one channel's program entries, dropping unusable rows and
 * returning them deduplicated and ordered by start.
 */
package com.norronix.app.networking

import com.norronix.app.models.ProgramEntry
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object StalkerEPGDecoder {
    fun decode(element: JsonElement, channelID: String, rawChannelID: String): List<ProgramEntry> =
        rows(rawChannelID, element).mapNotNull { row ->
            val rowChannel = row.scalar("ch_id") ?: row.scalar("channel_id")
            // Rows without a channel field are kept; only a differing channel drops the row.
            if (rowChannel != null && rowChannel != rawChannelID) return@mapNotNull null
            val start = row.epoch("start_timestamp") ?: return@mapNotNull null
            val stop = row.epoch("stop_timestamp") ?: return@mapNotNull null
            val title = row.scalar("name")?.takeIf(String::isNotBlank) ?: row.scalar("title")?.takeIf(String::isNotBlank)
            // Rows with a blank or missing title, or a slot that is empty or reversed, are
            // rejected.
            if (title == null || start <= 0 || stop <= start) return@mapNotNull null
            // The ID joins the app channel ID and start second, so when two rows start together
            // distinctBy keeps only the first.
            ProgramEntry("$channelID-epg-$start", channelID, title, summary = row.scalar("descr") ?: row.scalar("description"), startDateEpoch = start, endDateEpoch = stop)
        }.distinctBy(ProgramEntry::id).sortedBy(ProgramEntry::startDateEpoch)

    private fun rows(rawChannelID: String, element: JsonElement): List<JsonObject> = when (element) {
        is JsonArray -> element.filterIsInstance<JsonObject>()
        is JsonObject -> (element["js"] ?: element["data"] ?: element[rawChannelID])?.let { rows(rawChannelID, it) } ?: listOf(element)
        else -> emptyList()
    }

    private fun JsonObject.scalar(key: String) = (get(key) as? JsonPrimitive)?.contentOrNull

    // Millisecond timestamps are normalized to seconds.
    private fun JsonObject.epoch(key: String): Long? {
        val value = scalar(key)?.toDoubleOrNull()?.toLong() ?: return null
        // For example 1700000000000 is above the threshold and becomes 1700000000, while smaller
        // values pass unchanged.
        return if (value > 100_000_000_000) value / 1000 else value
    }
}
