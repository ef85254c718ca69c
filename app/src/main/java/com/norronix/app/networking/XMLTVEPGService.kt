package com.norronix.app.networking

import com.norronix.app.models.Channel
import com.norronix.app.models.EPGSnapshot
import com.norronix.app.models.ProgramEntry

/**
 * Fetches the provider's XMLTV EPG feed and maps programmes back onto the [Channel]s that were
 * parsed from the playlist.
 *
 * The XMLTV document's channel ids are indexed by normalized name / id, and each [Channel] is
 * matched against that index by its `tvg-id` first, then by `name`.
 */
class XMLTVEPGService(
    private val httpClient: HTTPClient = HTTPClient(),
    private val parser: XMLTVParser = XMLTVParser()
) {
    suspend fun fetchEPG(url: String, channels: List<Channel>): EPGSnapshot {
        val data = httpClient.data(url)
        val document = parser.parse(data.inputStream())

        // Group programmes by their XMLTV channel id, preserving feed order.
        val programsByChannelID = document.programs.groupBy { it.channelID }
        val nameIndex = buildNameIndex(document.channels)

        val byChannel = mutableMapOf<String, List<ProgramEntry>>()
        for (channel in channels) {
            val xmlID = matchXMLChannelID(channel, nameIndex) ?: continue
            // Entry ids join the playlist channel id and start millis, so two programmes starting
            // together share an id. Epochs are truncated seconds: 1700000000999 ms becomes
            // 1700000000.
            val entries = programsByChannelID[xmlID]?.map { program ->
                ProgramEntry(
                    id = "${channel.id}-${program.startDate.time}",
                    channelID = channel.id,
                    title = program.title,
                    subtitle = program.subtitle,
                    summary = program.description,
                    categories = program.categories,
                    episodeNumber = program.episodeNumber,
                    contentRating = program.rating,
                    iconURL = program.iconURL,
                    isNew = program.isNew,
                    startDateEpoch = program.startDate.time / 1000L,
                    endDateEpoch = program.endDate.time / 1000L
                )
            }?.sortedBy { it.startDateEpoch }
            // Channels with no programmes are left out of the snapshot rather than stored as empty
            // lists.
            if (!entries.isNullOrEmpty()) {
                byChannel[channel.id] = entries
            }
        }
        return EPGSnapshot(byChannel)
    }

    private fun buildNameIndex(xmlChannels: List<XMLTVChannel>): Map<String, String> {
        val index = mutableMapOf<String, String>()
        for (ch in xmlChannels) {
            // Later writes overwrite earlier ones, so a key shared by two XMLTV channels resolves
            // to the last one in feed order.
            index[ch.id.normalize()] = ch.id
            for (name in ch.displayNames) {
                index[name.normalize()] = ch.id
            }
        }
        return index
    }

    private fun matchXMLChannelID(channel: Channel, nameIndex: Map<String, String>): String? {
        // A tvg-id with no index hit falls back to the name. Names with no letters or digits all
        // normalize to the same empty key and can match each other.
        channel.tvgID?.let { tvgID ->
            nameIndex[tvgID.normalize()]?.let { return it }
        }
        return nameIndex[channel.name.normalize()]
    }

    // Lowercases and strips everything but letters and digits (of any script) so names compare
    // loosely.
    private fun String.normalize(): String = lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "")
}
