/*
 * Composes one grid cell by casting the item at index to Series and showing it as a SeriesCard
 * whose click runs GridOpenSeriesDetails for that series. It reads items by index, so it must
 * receive the same list whose size was used as the grid count.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.grid.TvLazyGridItemScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series
import com.norronix.app.ui.components.SeriesCard

internal class SeriesGridItemContent(
    private val items: List<Any?>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(
        itemScope: TvLazyGridItemScope,
        index: Int
    ) {
        // Items are typed Any?, so a null or non-Series element throws ClassCastException here.
        val series = items[index] as Series
        SeriesCard(
            series = series,
            onClick = GridOpenSeriesDetails(viewModel, series),
        )
    }
}
