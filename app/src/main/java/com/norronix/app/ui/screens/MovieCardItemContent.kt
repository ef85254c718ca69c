/*
 * Draws the movie at a list index as a fixed-width card whose click opens that movie's details
 * through the view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie
import com.norronix.app.ui.components.MovieCard

class MovieCardItemContent(
    private val items: List<Any>,
    private val viewModel: AkiViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // Every item in the list must be a Movie, or this cast throws.
        val movie = items[index] as Movie
        MovieCard(
            movie = movie,
            onClick = MovieOpenDetailsClick(viewModel, movie),
            cardWidth = 112.dp,
        )
    }
}
