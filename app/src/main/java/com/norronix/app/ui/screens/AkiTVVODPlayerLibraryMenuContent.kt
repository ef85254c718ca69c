/*
 * Shows the player's library overlay: a summary, followed by every episode of the playing series,
 * where picking an episode switches to it and closes the overlay. Whether an episode is playing
 * decides both the summary source and whether any episodes are listed, so during a movie only the
 * movie summary appears.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Episode

/**
 * showLibraryMenu belongs to the caller; this composable only ever sets it to false, after an
 * episode is picked.
 */
@Composable
fun AkiTVVODPlayerLibraryMenuContent(
    viewModel: AkiViewModel,
    showLibraryMenu: MutableState<Boolean>,
) {
    // Episodes of all seasons of the selected series; empty unless an episode is playing
    val episodesList: List<Episode> = if (viewModel.selectedEpisode != null) {
        (viewModel.selectedSeries?.seasons ?: emptyList()).flatMap { it.episodes }
    } else {
        emptyList()
    }

    LazyColumn(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        contentPadding = PaddingValues(16.dp),
    ) {
        item {
            // With an episode playing, the series summary is shown, otherwise the movie summary; a
            // missing one shows as empty text.
            Text(
                text = if (viewModel.selectedEpisode != null) (viewModel.selectedSeries?.summary ?: "") else (viewModel.selectedMovie?.summary ?: ""),
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 14.sp,
            )
        }
        // Keys are episode ids across every season, so ids must be unique in the flattened list; a
        // duplicate key makes the LazyColumn throw.
        items(
            count = episodesList.size,
            key = { index -> episodesList[index].id },
        ) { index: Int ->
            val ep = episodesList[index]
            // Labels are built from season and episode numbers; for example, season 2, episode 5,
            // titled Pilot, shows "S2 · E5 · Pilot". The row whose id matches the playing episode
            // is highlighted, and the episode is selected before the overlay is closed.
            OverlayOptionItem(
                label = "S${ep.seasonNumber} · E${ep.episodeNumber} · ${ep.title}",
                isSelected = ep.id == viewModel.selectedEpisode?.id,
                onClick = {
                    viewModel.selectEpisode(ep)
                    showLibraryMenu.value = false
                }
            )
        }
    }
}
