/*
 * Shows the given seasons as a horizontally scrolling row of chips, one per season, and hands a
 * tapped chip's season to the view model's selectSeason.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Season
import com.norronix.app.ui.components.AkiTVBrowseChip

/**
 * Row of season chips. horizontalPadding pads both ends inside the scroll, so the first and last
 * chips line up with the page edge.
 */
@Composable
fun LazyItemScope.SeasonChipsItem(horizontalPadding: Dp, seasons: List<Season>, selectedSeason: State<Season?>, viewModel: AkiViewModel) {
    // The vertical padding spaces the row from neighbouring list items, and spacedBy puts 12dp
    // between chips only, not before the first.
    LazyRow(
        contentPadding = PaddingValues(horizontal = horizontalPadding),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 32.dp, bottom = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Chips have no key, so they are tracked by position in the seasons list.
        items(seasons.size) { index ->
            val s = seasons[index]
            // Selection compares ids, so a null selected season marks no chip; seasonNumber 2
            // labels "Season 2".
            AkiTVBrowseChip(
                label = "Season ${s.seasonNumber}",
                isSelected = s.id == selectedSeason.value?.id,
                onClick = { viewModel.selectSeason(s) }
            )
        }
    }
}
