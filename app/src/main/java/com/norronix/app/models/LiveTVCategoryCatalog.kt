/*
 * Groups live channels into categories, sending any with a missing or unknown group ID to a
 * generated uncategorized ID, and maps channels back to categories for selection.
 */
package com.norronix.app.models

class LiveTVCategoryCatalog(
    groups: List<ChannelGroup>,
    channels: List<Channel>,
) {
    private val liveChannels = channels.filter { it.isLive }
    private val definedGroups = groups.distinctBy { it.id }
    private val knownGroupIDs = definedGroups.map { it.id }.toSet()

    // First ID of the form "aki-live-uncategorized", "aki-live-uncategorized-", ... that no group or channel uses
    private val uncategorizedID = generateSequence("aki-live-uncategorized") { it + "-" }
        .first { candidate ->
            candidate !in knownGroupIDs && liveChannels.none { channel -> channel.groupID == candidate }
        }

    val channelsByCategory: Map<String, List<Channel>> =
        liveChannels.groupBy { channel ->
            channel.groupID?.takeIf { it in knownGroupIDs } ?: uncategorizedID
        }

    /**
     * Keeps defined group order, drops groups with no live channels, and appends Uncategorized
     * last only when it is used.
     */
    val categories: List<ChannelGroup> = definedGroups.filter { it.id in channelsByCategory } +
        if (uncategorizedID in channelsByCategory) {
            listOf(ChannelGroup(uncategorizedID, "Uncategorized"))
        } else {
            emptyList()
        }

    /**
     * If a channel ID repeats, toMap keeps the last category seen.
     */
    private val categoryByChannel: Map<String, String> =
        channelsByCategory.flatMap { (category, groupedChannels) ->
            groupedChannels.map { channel -> channel.id to category }
        }.toMap()

    fun categoryFor(channelID: String?): String? =
        channelID?.let(categoryByChannel::get)

    /**
     * A known category ID wins; otherwise the channel's category, then the first category, else
     * null when there are no live channels.
     */
    fun resolveSelection(categoryID: String?, channelID: String?): String? {
        if (categoryID != null && categoryID in channelsByCategory) {
            return categoryID
        }
        return categoryFor(channelID) ?: categories.firstOrNull()?.id
    }
}
