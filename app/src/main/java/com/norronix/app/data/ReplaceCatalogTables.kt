/*
 * Replaces one provider's cached catalog with a snapshot in a fixed order. Before any delete, it
 * maps old channel IDs to the snapshot's IDs and renames favorites, playback references and EPG
 * rows. For Stalker providers it also scopes legacy favorites and history to this provider. It
 * then deletes channel and group rows when replaceLive is set, and movie and series rows unless
 * partial is set. Finally it inserts the snapshot's rows in chunks of 500, passing every group and
 * category ID through scopedCategoryID.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.scopedCategoryID

internal suspend fun DataRepository.replaceCatalogTables(
    providerID: String,
    snapshot: CatalogSnapshot,
    partial: Boolean,
    replaceLive: Boolean,
) {
    // Runs before the channel delete below, while the old rows can still be read; entries with no
    // match keep their ID.
    if (replaceLive) {
        // Map stored channel IDs to their new IDs, by scoped ID first and then by stream URL and name.
        val idMap = dao.getReferencedChannels(providerID).mapNotNull { old ->
            val match = snapshot.channels.firstOrNull { it.id == "$providerID-ch-${old.id}" }
                ?: snapshot.channels.firstOrNull { it.streamURL == old.streamURL && it.name == old.name }
                ?: return@mapNotNull null
            // Unchanged IDs produce no pair, so nothing is renamed for them.
            if (match.id == old.id) null else old.id to match.id
        }
        // Example: provider "p1" with a stored channel "7" finds "p1-ch-7" in the snapshot, so "7"
        // is renamed to "p1-ch-7" in all three tables. A stored "p1-ch-7" that matches itself by
        // stream URL and name gives no pair.
        idMap.forEach { (oldID, newID) ->
            dao.renameChannelFavorite(oldID, newID)
            dao.renamePlaybackReference(oldID, newID)
            // renameChannelEPG is also given providerID, so EPG rows are renamed within this
            // provider.
            dao.renameChannelEPG(providerID, oldID, newID)
        }
    }
    // Stalker providers: attach legacy favorites and history to this provider.
    if (dao.getProviderById(providerID)?.sourceKind?.equals("stalker", ignoreCase = true) == true) {
        // Example: provider "p1" gives the pattern "p1-movie-%".
        dao.scopeLegacyMovieFavorites(providerID, "$providerID-movie-%")
        dao.scopeLegacySeriesFavorites(providerID, "$providerID-series-%")
        dao.scopeLegacyMovieHistory(providerID, "$providerID-movie-%")
        dao.scopeLegacySeriesHistory(providerID, "$providerID-series-%")
    }
    if (replaceLive) {
        dao.deleteChannelsByProvider(providerID)
    }
    // A partial snapshot keeps the cached movies and series, and the inserts below add its own.
    if (!partial) {
        // With partial false and replaceLive false, movies and series are replaced while channels
        // and groups stay as they are.
        dao.deleteMoviesByProvider(providerID)
        dao.deleteSeriesByProvider(providerID)
    }
    if (replaceLive) {
        dao.deleteGroupsByProvider(providerID)
    }

    if (replaceLive) {
        // Inserted in batches of 500; 1,200 channels make three calls (500, 500, 200).
        snapshot.channels.chunked(500).forEach { chunk ->
            dao.insertChannels(chunk.map {
                // A channel's groupID goes through scopedCategoryID just as the group rows
                // inserted last do, so the two still match after scoping.
                CachedChannelEntity(
                    id = it.id,
                    providerID = providerID,
                    name = it.name,
                    groupID = it.groupID?.let { g -> scopedCategoryID(providerID, g) },
                    streamURL = it.streamURL,
                    logoURL = it.logoURL,
                    tvgID = it.tvgID,
                )
            })
        }
    }
    // Runs whether or not replaceLive or partial is set.
    snapshot.movies.chunked(500).forEach { chunk ->
        dao.insertMovies(chunk.map {
            // Movie category IDs are scoped the same way, and so are series category IDs below.
            CachedMovieEntity(
                id = it.id,
                providerID = providerID,
                providerMovieID = it.providerMovieID,
                name = it.name,
                categoryID = it.categoryID?.let { c -> scopedCategoryID(providerID, c) },
                streamURL = it.streamURL,
                posterURL = it.posterURL,
                backdropURL = it.backdropURL,
                summary = it.summary,
                year = it.year,
                rating = it.rating,
                cast = it.cast,
            )
        })
    }
    snapshot.series.chunked(500).forEach { chunk ->
        dao.insertSeries(chunk.map {
            CachedSeriesEntity(
                id = it.id,
                providerID = providerID,
                providerSeriesID = it.providerSeriesID,
                name = it.name,
                categoryID = it.categoryID?.let { c -> scopedCategoryID(providerID, c) },
                coverURL = it.coverURL,
                summary = it.summary,
                cast = it.cast,
                releaseDate = it.releaseDate,
                rating = it.rating,
            )
        })
    }
    // Groups are deleted and inserted only together with channels, under replaceLive.
    if (replaceLive) {
        snapshot.groups.chunked(500).forEach { chunk ->
            dao.insertGroups(chunk.map { ChannelGroupEntity(id = scopedCategoryID(providerID, it.id), providerID = providerID, name = it.name) })
        }
    }
}
