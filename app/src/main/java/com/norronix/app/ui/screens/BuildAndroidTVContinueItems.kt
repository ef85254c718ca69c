/*
 * Turns playback history into continue-watching rows by looking up each entry in the loaded
 * channels, movies and series, with the id maps built once per call so each entry is a map lookup.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/**
 * One continue row per history entry whose content is still in the catalog, newest first as the
 * history comes. localID maps a history ID (and its parent) to the loaded item's ID; an episode
 * shows as its series, once. History keeps no duration, so progress is left at 0.
 */
fun buildAndroidTVContinueItems(
    channels: List<Channel>,
    movies: List<Movie>,
    series: List<Series>,
    history: List<PlaybackHistoryEntity>,
    localID: (String, String?) -> String
): List<AndroidTVContinueItem> {
    val channelsByID = channels.associateBy { it.id }
    val moviesByID = movies.associateBy { it.id }
    val seriesByID = series.associateBy { it.id }
    // contentType chooses the table: "movie" and "episode" by name, and anything else is treated
    // as a channel. distinctBy keeps the first row for each id, so three history entries for
    // episodes of one series give one row, taken from the earliest-listed entry.
    return history.mapNotNull { entry ->
        when (entry.contentType) {
            "movie" -> moviesByID[localID(entry.channelID, entry.parentID)]?.let {
                AndroidTVContinueItem(it.id, it.name, it.posterURL, 0f, AndroidTVContinueKind.MovieItem(it))
            }
            "episode" -> entry.parentID?.let { seriesByID[localID(it, null)] }?.let {
                // An episode entry without a parentID gives no row. Otherwise the series is looked
                // up by the parent with no parent of its own, and the history entry itself is kept
                // in SeriesItem.
                AndroidTVContinueItem(it.id, it.name, it.coverURL, 0f, AndroidTVContinueKind.SeriesItem(it, entry))
            }
            else -> channelsByID[localID(entry.channelID, entry.parentID)]?.let {
                AndroidTVContinueItem(it.id, it.name, it.logoURL, 0f, AndroidTVContinueKind.ChannelItem(it))
            }
        }
    }.distinctBy { it.id }
}
