package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

class MovieRowItem(
    private val items: List<Movie>,
    private val viewModel: AkiViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item: Movie = items[index]
        // A new MovieRowClick is built per row, bound to this movie rather than the index.
        ResultRow(item, MovieRowClick(viewModel, item), viewModel)
    }
}
