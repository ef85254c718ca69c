package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

internal class MovieRowItem(
    private val items: List<Movie>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Movie = items[index]
        // A new OpenMovieDetails is built per row, bound to this movie rather than the index.
        ResultRow(item, OpenMovieDetails(viewModel, item), viewModel)
    }
}
