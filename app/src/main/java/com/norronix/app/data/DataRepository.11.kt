package com.norronix.app.data

import com.norronix.app.data.dao.AkiDao
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Every call runs its work on Dispatchers.IO, so callers may invoke these from the main thread.
 */
class DataRepository(
    internal val dao: AkiDao
) {
    private companion object

    suspend fun getShortEPG(provider: ProviderEntity, streamID: String): List<ProgramEntry> =
        withContext(Dispatchers.IO) { loadShortEPG(provider, streamID, this@DataRepository) }

    suspend fun refreshCloudEPGForCategory(
        deviceID: String,
        provider: ProviderEntity,
        categoryID: String,
        categoryChannels: List<Channel>
    ): Map<String, List<ProgramEntry>> = withContext(Dispatchers.IO) {
        // The helper takes the IDs last, in a different order from this method's own parameters.
        refreshCloudCategoryEPG(provider, categoryChannels, this@DataRepository, categoryID, deviceID)
    }

    // Programmes from one day back to two days ahead, grouped per channel and ordered by start time.
    suspend fun getRecentEPGForAllChannels(providerID: String): Map<String, List<ProgramEntry>> =
        withContext(Dispatchers.IO) {
            // Epoch seconds, so now = 1,000,000 asks the DAO for the window 913,600 to 1,172,800
            // (24 × 3600 back, 48 × 3600 ahead).
            val now = System.currentTimeMillis() / 1000
            val entities = dao.getRecentEPGForAllChannels(providerID, now - 24 * 3600, now + 48 * 3600)
            // Channels with no programmes in the window get no key at all, and a null summary
            // becomes an empty string.
            entities.groupBy { it.channelID }.mapValues { (_, list) ->
                list.map { e ->
                    ProgramEntry(id = e.id, channelID = e.channelID, title = e.title,
                        summary = e.summary ?: "", startEpoch = e.startEpoch, endEpoch = e.endEpoch)
                }.sortedBy { it.startEpoch }
            }
        }

    suspend fun searchPrograms(query: String): List<ProgramEntry> = withContext(Dispatchers.IO) {
        // Seconds, in the same unit as the window above.
        val now = System.currentTimeMillis() / 1000
        dao.searchPrograms(query, now).map { e ->
            ProgramEntry(id = e.id, channelID = e.channelID, title = e.title,
                summary = e.summary, startEpoch = e.startEpoch, endEpoch = e.endEpoch)
        }
    }

    suspend fun fetchSeriesDetails(provider: ProviderEntity, seriesID: String): List<Season> =
        withContext(Dispatchers.IO) { loadSeriesDetails(provider, this@DataRepository, seriesID) }

    suspend fun fetchMovieExternalSubtitles(movie: Movie): List<ExternalSubtitleSource> =
        withContext(Dispatchers.IO) { loadMovieExternalSubtitles(movie, this@DataRepository) }

    suspend fun refreshEPG(provider: ProviderEntity): Int =
        withContext(Dispatchers.IO) { refreshProviderEPG(provider, this@DataRepository) }

    suspend fun resolvePlaybackURL(rawURL: String): String =
        withContext(Dispatchers.IO) { loadPlaybackURL(rawURL, this@DataRepository) }

}
