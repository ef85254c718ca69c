/*
 * Builds a CatalogSnapshot from M3U playlist text. It parses the text into entries once, then
 * makes three separate passes over that same list: one for live channels (any entry not typed
 * movie, episode or series), one for movies and one for series episodes. Each pass keeps its own
 * title-to-ChannelGroup map, so one group title used by two kinds yields two groups with different
 * IDs. IDs are scoped by sourceID and built from SHA-256 hex digests or the entry's index, so
 * repeated entries still get distinct IDs.
 */
package com.norronix.app.data

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.scopedCategoryID
import java.security.MessageDigest

class M3UCatalogService(private val parser: M3UParser = M3UParser()) {
    fun parseCatalog(text: String, sourceID: String): CatalogSnapshot {
        val entries = parser.parse(text)

        val liveGroups = mutableMapOf<String, ChannelGroup>()
        val liveChannels = mutableListOf<Channel>()
        entries.forEachIndexed { index, entry ->
            val mediaType = entry.mediaType?.trim()?.lowercase()
            // The media type is trimmed and lowercased, so " Movie " is also excluded; a null or
            // unknown type counts as live.
            if (mediaType in setOf("movie", "episode", "series")) return@forEachIndexed
            // A null or blank group title leaves the channel without a group; the first entry
            // carrying a title creates its group and later entries reuse it.
            val categoryID = entry.groupTitle?.takeIf { it.isNotBlank() }?.let { title ->
                liveGroups.getOrPut(title) { ChannelGroup(scopedCategoryID(sourceID, "m3u-${title.digest()}"), title) }.id
            }
            // The NUL separators keep fields apart, so tvgID "a" with name "bc" and tvgID "ab"
            // with name "c" hash differently; the appended index separates exact duplicates.
            val key = "${entry.tvgID.orEmpty()}\u0000${entry.name}\u0000${entry.url}"
            liveChannels += Channel(
                id = "$sourceID-ch-m3u-${key.digest()}-$index",
                name = entry.name,
                groupID = categoryID,
                streamURL = entry.url,
                logoURL = entry.tvgLogo,
                tvgID = entry.tvgID,
                isLive = true,
            )
        }

        val movieGroups = mutableMapOf<String, ChannelGroup>()
        val movies = entries.mapIndexedNotNull { index, entry ->
            if (entry.mediaType?.trim()?.lowercase() != "movie") return@mapIndexedNotNull null
            val categoryID = entry.groupTitle?.takeIf { it.isNotBlank() }?.let { title ->
                movieGroups.getOrPut(title) { ChannelGroup(scopedCategoryID(sourceID, "m3u-movie-${title.digest()}"), title) }.id
            }
            Movie("$sourceID-movie-m3u-$index", "m3u-$index", entry.name, categoryID, entry.url, entry.tvgLogo)
        }

        val seriesGroups = mutableMapOf<String, ChannelGroup>()
        val seriesMap = linkedMapOf<String, Series>()
        val seriesEpisodes = mutableMapOf<String, MutableList<Episode>>()
        entries.forEachIndexed { index, entry ->
            val mediaType = entry.mediaType?.trim()?.lowercase()
            if (mediaType != "series" && mediaType != "episode") return@forEachIndexed
            // Without an explicit series title, strip a trailing "SxxEyy..." marker from the entry name.
            val seriesTitle = entry.seriesTitle?.takeIf { it.isNotBlank() }
                ?: entry.name.replace(Regex("(?i)\\s+s\\d{1,2}e\\d{1,3}.*$"), "").ifBlank { entry.name }
            // Runs of characters other than letters and digits (of any script) become one dash,
            // e.g. "Doctor Who!" gives "doctor-who-".
            val seriesKey = seriesTitle.lowercase().replace(Regex("[^\\p{L}\\p{N}]+"), "-")
            val categoryID = entry.groupTitle?.takeIf { it.isNotBlank() }?.let { title ->
                seriesGroups.getOrPut(title) { ChannelGroup(scopedCategoryID(sourceID, "m3u-series-${title.digest()}"), title) }.id
            }
            // A missing, zero or negative season becomes 1.
            val seasonNumber = (entry.seasonNumber ?: 1).coerceAtLeast(1)
            // Without an explicit number, the episode takes the count already collected for this
            // series key plus one, across all seasons; a series' third unnumbered entry gets 3.
            val episodeNumber = (entry.episodeNumber ?: ((seriesEpisodes[seriesKey]?.size ?: 0) + 1)).coerceAtLeast(1)
            // Title, category and logo come from the first entry with this key; later entries
            // don't change them.
            seriesMap.getOrPut(seriesKey) {
                Series("$sourceID-series-$seriesKey", seriesKey, seriesTitle, categoryID, entry.tvgLogo)
            }
            // The index keeps IDs distinct when two entries share season and episode numbers.
            val episodeID = "$seriesKey-s$seasonNumber-e$episodeNumber-$index"
            seriesEpisodes.getOrPut(seriesKey) { mutableListOf() }.add(
                Episode("$sourceID-series-$seriesKey-ep-$episodeID", episodeID, entry.name, seasonNumber, episodeNumber, entry.url),
            )
        }
        val series = seriesMap.map { (key, show) ->
            val episodes = seriesEpisodes.getValue(key)
            show.copy(
                seasons = episodes.groupBy { it.seasonNumber }.map { (season, list) ->
                    Season("${show.id}-season-$season", season, "Season $season", list.sortedBy { it.episodeNumber })
                }.sortedBy { it.seasonNumber },
            )
        }.sortedBy { it.name }

        // Only live groups are sorted by name; the other groups keep first-seen order. The groups
        // list holds all three, as the cache stores only that list.
        return CatalogSnapshot(
            groups = liveGroups.values.sortedBy { it.name } + movieGroups.values + seriesGroups.values,
            channels = liveChannels,
            movieCategories = movieGroups.values.toList(),
            movies = movies,
            seriesCategories = seriesGroups.values.toList(),
            series = series,
        )
    }

    private fun String.digest(): String {
        // Gives 64 lowercase hex characters, one two-digit pair per byte.
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
