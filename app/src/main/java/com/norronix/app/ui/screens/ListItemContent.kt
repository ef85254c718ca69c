/*
 * Builds the composable item lambda for a TV lazy list: each index picks its movie and renders an
 * AndroidTVMovieListRow that opens the movie's details on click.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

@Suppress("FunctionName")
internal fun ListItemContent(
    items: List<Movie>,
    viewModel: AkiViewModel
) = @Composable { lazyListItemScope: TvLazyListItemScope, index: Int ->
    val movie = items[index]
    AndroidTVMovieListRow(
        movie = movie,
        onClick = ListOpenMovieDetails(viewModel, movie)
    )
}
