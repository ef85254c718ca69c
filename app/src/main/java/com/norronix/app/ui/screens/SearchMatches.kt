/*
 * Filters the movie, series and channel catalogs against one search text in a single call, and
 * returns the three match lists as a Triple in that order.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/**
 * An empty searchText keeps every item, because any name contains the empty string.
 */
internal class SearchMatches(
    private val catalogMovies: List<Movie>,
    private val catalogSeries: List<Series>,
    private val catalogChannels: List<Channel>,
    private val searchText: String,
) {
    /**
     * Case-insensitive substring match on name; each filter keeps its list's original order.
     */
    operator fun invoke(): Triple<List<Movie>, List<Series>, List<Channel>> = Triple(
        catalogMovies.filter { it.name.contains(searchText, true) },
        catalogSeries.filter { it.name.contains(searchText, true) },
        catalogChannels.filter { it.name.contains(searchText, true) },
    )
}
