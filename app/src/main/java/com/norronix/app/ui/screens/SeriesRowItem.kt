package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

internal class SeriesRowItem(
    private val items: List<Series>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: Series = items[index]
        // A new OpenSeriesDetails is built per row, bound to this series rather than the index.
        ResultRow(item, OpenSeriesDetails(viewModel, item), viewModel)
    }
}
