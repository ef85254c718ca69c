/*
 * Draws a "Similar Shows" block as one lazy-list item: a bold white title above a horizontally
 * scrolling row of series cards on a black background. The padding, the list and the view model
 * are fixed at construction, and Content reads them each time it composes. Tapping a card hands
 * that series to the view model's openSeriesDetails, so navigation is left to the view model.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series
import com.norronix.app.ui.components.SeriesCard

internal class SimilarSeriesSection(
    private val horizontalPadding: Dp,
    private val similarSeries: List<Series>,
    private val viewModel: AkiViewModel,
) {

    @Composable
    fun LazyItemScope.Content() {
        // The background comes before the padding in the chain, so the 40dp above and below the
        // content is painted black as well.
        Column(
            modifier = Modifier
                .background(Color.Black)
                .padding(vertical = 40.dp),
        ) {
            // The title uses the full horizontalPadding, so its left edge lines up with the first
            // card's.
            Text(
                text = "Similar Shows",
                modifier = Modifier.padding(horizontal = horizontalPadding),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            // The row's padding is 4dp less than the title's, so 16dp gives 12dp.
            // horizontalPadding must be at least 4dp, because PaddingValues rejects negative
            // values.
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding - 4.dp),
                horizontalArrangement = Arrangement.spacedBy(0.dp),
            ) {
                // An empty list still shows the title above an empty row.
                items(
                    count = similarSeries.size,
                ) { index ->
                    val series = similarSeries[index]
                    // The click lambda captures the series for this index, so each card opens its
                    // own details.
                    SeriesCard(
                        series = series,
                        onClick = { viewModel.openSeriesDetails(series) },
                    )
                }
            }
        }
    }
}
