package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

class SeriesRowItem(
    private val items: List<Series>,
    private val viewModel: AkiViewModel
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item: Series = items[index]
        // A new SeriesRowClick is built per row, bound to this series rather than the index.
        ResultRow(item, SeriesRowClick(viewModel, item), viewModel)
    }
}
