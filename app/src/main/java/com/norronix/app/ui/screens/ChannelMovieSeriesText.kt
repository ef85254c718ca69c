/*
 * Renders one white 14sp text line joining the channel, movie and series counts with bullets, e.g.
 * 5, 120 and 40 give "5 channels • 120 movies • 40 series".
 */
package com.norronix.app.ui.screens

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

internal class ChannelMovieSeriesText(
    private val channels: Int,
    private val movies: Int,
    private val series: Int,
) {
    @Composable
    operator fun invoke() {
        Text(
            text = "$channels channels • $movies movies • $series series",
            color = Color.White,
            fontSize = 14.sp,
        )
    }
}
