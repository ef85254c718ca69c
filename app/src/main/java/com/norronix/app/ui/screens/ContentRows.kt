/*
 * Draws three ContentRow entries for live TV, movies and series, each with its own icon, accent
 * colour, label, count shown as text, and that count's share of the given total.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Tv
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal class ContentRows(
    private val channels: Int,
    private val total: Int,
    private val movies: Int,
    private val series: Int,
) {
    @Composable
    operator fun invoke() {
        // The last argument is the count divided by total as a float, e.g. 30 channels of 120
        // gives 0.25; float division means a total of 0 yields NaN or Infinity rather than
        // throwing.
        ContentRow(
            Icons.Default.Tv,
            Color(0xFF34EA7B),
            "Live TV",
            null,
            channels.toString(),
            channels.toFloat() / total,
        )
        ContentRow(
            Icons.Default.Movie,
            Color(0xFF00C6FF),
            "Movies",
            null,
            movies.toString(),
            movies.toFloat() / total,
        )
        ContentRow(
            Icons.Default.List,
            Color(0xFF7B5EFF),
            "Series",
            null,
            series.toString(),
            series.toFloat() / total,
        )
    }
}
