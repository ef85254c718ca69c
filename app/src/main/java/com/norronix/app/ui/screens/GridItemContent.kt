/*
 * Builds the composable item lambda for a TV lazy grid: each index picks its movie from the list
 * and renders a MovieCard whose click opens that movie's details through the view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie
import com.norronix.app.ui.components.MovieCard

@Suppress("FunctionName")
internal fun GridItemContent(
    items: List<Movie>,
    viewModel: AkiViewModel
) = @Composable { lazyGridItemScope: TvLazyGridItemScope, index: Int ->
    val movie = items[index]
    MovieCard(
        movie = movie,
        onClick = GridOpenMovieDetails(viewModel, movie)
    )
}
