/*
 * Composes one list row: it casts the item to Series, finds its category name among the groups it
 * was given, and hands both to AndroidTVSeriesListRow with ListOpenSeriesDetails as the click. In
 * AkiTVSeriesView the groups are the view model's groups, and the row is read by index from the
 * list that set the count.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Series

internal class SeriesListItemContent(
    private val items: List<Any?>,
    private val categories: List<ChannelGroup>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(
        itemScope: TvLazyListItemScope,
        index: Int
    ) {
        // Items are typed Any?, so a null or non-Series element throws here.
        val series = items[index] as Series
        // Linear search on every row; an unmatched category passes a null name to the row.
        val catName = categories.find { it.id == series.categoryID }?.name
        AndroidTVSeriesListRow(
            series = series,
            categoryName = catName,
            onClick = ListOpenSeriesDetails(viewModel, series),
        )
    }
}
