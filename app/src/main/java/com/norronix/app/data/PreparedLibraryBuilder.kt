/*
 * Converts cached database rows for channels, movies, series and channel groups into model objects
 * and bundles them into one PreparedTVLibrary. Every category or group ID is passed through
 * scopedCategoryID together with its row's provider ID. Movies and series are re-sorted, while
 * channels keep their input order.
 */
package com.norronix.app.data

import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.models.scopedCategoryID

/**
 * Reads only its arguments and returns new lists.
 */
internal fun buildPreparedLibrary(
    channelRows: List<CachedChannelEntity>,
    movieRows: List<CachedMovieEntity>,
    seriesRows: List<CachedSeriesEntity>,
    groupRows: List<ChannelGroupEntity>
): PreparedTVLibrary {
    // A null groupID stays null rather than being scoped.
    val channels = channelRows.map {
        Channel(
            id = it.id,
            name = it.name,
            groupID = it.groupID?.let { groupID -> scopedCategoryID(it.providerID, groupID) },
            streamURL = it.streamURL,
            logoURL = it.logoURL,
            tvgID = it.tvgID
        )
    }

    // The sort key is computed once per movie: newest year first, then lowercase name. A missing
    // or non-numeric year counts as 0 and sorts last. For example, years "2021", null and "1999"
    // end up ordered 2021, 1999, then the null one.
    val movies = movieRows.map {
        Movie(
            id = it.id,
            providerMovieID = it.providerMovieID,
            name = it.name,
            categoryID = it.categoryID?.let { categoryID -> scopedCategoryID(it.providerID, categoryID) },
            streamURL = it.streamURL,
            posterURL = it.posterURL,
            backdropURL = it.backdropURL,
            year = it.year,
            rating = it.rating
        )
    }
        .map { movie -> Triple(movie.year?.toIntOrNull() ?: 0, movie.name.lowercase(), movie) }
        .sortedWith(compareByDescending<Triple<Int, String, Movie>> { it.first }.thenBy { it.second })
        .map { it.third }

    // Series are ordered by lowercase name alone, so "alpha" comes before "Beta". releaseDate
    // plays no part in the order.
    val series = seriesRows.map {
        Series(
            id = it.id,
            providerSeriesID = it.providerSeriesID,
            name = it.name,
            categoryID = it.categoryID?.let { categoryID -> scopedCategoryID(it.providerID, categoryID) },
            coverURL = it.coverURL,
            releaseDate = it.releaseDate,
            rating = it.rating
        )
    }
        .map { Pair(it.name.lowercase(), it) }
        .sortedBy { it.first }
        .map { it.second }

    // IDs are scoped before de-duplication, so distinctBy keeps only the first row for each scoped
    // ID.
    val groups = groupRows.map {
        ChannelGroup(
            id = scopedCategoryID(it.providerID, it.id),
            name = it.name
        )
    }.distinctBy { it.id }

    // If channel IDs repeat, associate keeps the provider of the last such row.
    return PreparedTVLibrary(
        channels = channels,
        movies = movies,
        series = series,
        groups = groups,
        channelOwners = channelRows.associate { it.id to it.providerID }
    )
}
