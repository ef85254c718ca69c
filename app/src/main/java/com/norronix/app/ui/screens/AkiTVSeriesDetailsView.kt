/*
 * Lays out a series' detail screen as one lazy column over a fixed cover image, with a round Back
 * button drawn on top. The selected season comes from the view model's selectedSeasonID, and its
 * episodes drive both the episode rows and the header's play button, which takes first focus once
 * there are episodes. Similar series are up to ten that share the category, and the cast is parsed
 * from a comma-separated string. When an episode row gains focus, the list scrolls by the index
 * where the episode section begins.
 */
package com.norronix.app.ui.screens

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper

/**
 * A series' details on black: the cover behind the header, the season chips, the chosen season's
 * episodes, then similar shows and the cast.
 */
@Composable
fun AkiTVSeriesDetailsView(series: Series, viewModel: AkiViewModel, onBack: () -> Unit) {
    // Landscape gets wider side padding and a taller cover.
    val isLandscape = LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    val horizontalPadding = if (isLandscape) 56.dp else 20.dp
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val playFocusRequester = remember { FocusRequester() }
    val seasons = series.seasons
    // When no season matches, for example because selectedSeasonID is null, the value is null and
    // the episode list below is empty.
    val selectedSeason = rememberUpdatedState(seasons.firstOrNull { it.id == viewModel.selectedSeasonID })
    val episodesState = rememberUpdatedState(selectedSeason.value?.episodes.orEmpty())
    // The series' latest history entry, matched on its parent as the card actions do.
    val history = viewModel.recentHistory.collectAsState().value
        .firstOrNull { it.parentID?.let { parentID -> viewModel.localHistoryID(parentID) } == series.id }
    // Same category, this series excluded, keeping the first ten in the view model's order.
    val similarSeries = viewModel.series.filter { it.categoryID == series.categoryID && it.id != series.id }.take(10)
    // For example, "A, B,,C " becomes A, B and C; a null cast gives an empty list, and then there
    // is no cast section.
    val actors = series.cast?.split(",")?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
    // Keyed on whether episodes exist, so focus is requested again when episodes arrive after the
    // screen opens.
    LaunchedEffect(series.id, episodesState.value.isNotEmpty()) {
        // The play button is the first focus once it has episodes to play; a requester not yet
        // attached throws, and the screen then opens without it.
        try { playFocusRequester.requestFocus() } catch (_: Exception) {}
    }
    // Spacer, header and, with seasons, the chips come before the episodes header.
    val episodesSectionIndex = if (seasons.isEmpty()) 2 else 3

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The cover sits behind the list, and the list starts with a spacer item, so the header
        // scrolls up over the image.
        Box(modifier = Modifier.fillMaxWidth().height(if (isLandscape) 430.dp else 280.dp)) {
            AsyncImage(model = series.coverURL, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The gradient darkens downward into full black, so the text over the cover stays
            // readable and the image blends into the background.
            Box(
                modifier = Modifier.fillMaxSize().background(
                    Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.3f), Color.Black.copy(alpha = 0.84f), Color.Black))
                )
            )
        }
        // Item order must match episodesSectionIndex. Adding or removing an item above the
        // episodes header means changing that index, or focus scrolling will land on the wrong
        // item.
        LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
            item { AkiTVSeriesSpacerItem(isLandscape).run { Content() } }
            item {
                SeriesDetailsHeaderItem(series, isLandscape, horizontalPadding, viewModel, seasons, episodesState, history, playFocusRequester)
            }
            if (seasons.isNotEmpty()) item { SeasonChipsItem(horizontalPadding, seasons, selectedSeason, viewModel) }
            item { EpisodesHeader(horizontalPadding, episodesState) }
            if (episodesState.value.isEmpty()) {
                // While the provider is still asked for seasons, no message is shown yet.
                if (!viewModel.isLoadingDetails) item { NoEpisodesMessage(horizontalPadding) }
            } else itemsIndexed(episodesState.value, key = episodeKey) { index, episode ->
                AkiTVFocusWrapper(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = horizontalPadding, vertical = 4.dp)
                        .onFocusChanged { if (it.isFocused) ScrollToEpisodesSection(scope, listState, episodesSectionIndex, index).invoke() },
                    onClick = SelectEpisodeAction(viewModel, episode),
                    focusedScale = 1.01f
                ) { focused ->
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface)
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The episode number is shown with an E in front, for example E3.
                        Text("E${episode.episodeNumber}", color = AkiTVFocusStyle.cyan, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        Column {
                            Text(episode.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                            // The summary line appears only when a summary exists, capped at two
                            // lines.
                            episode.summary?.let { Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp, maxLines = 2) }
                        }
                    }
                }
            }
            // Each trailing section is left out entirely when it has nothing to show.
            if (similarSeries.isNotEmpty()) item { SimilarSeriesSection(horizontalPadding, similarSeries, viewModel).run { Content() } }
            if (actors.isNotEmpty()) item { CastCreditsSection(horizontalPadding, actors).invoke(this) }
        }
        // Composed after the list in the same Box, so the Back button draws on top and stays fixed
        // while the list scrolls; its start is 4 dp left of the content edge.
        AkiTVFocusWrapper(
            modifier = Modifier.padding(start = horizontalPadding - 4.dp, top = 20.dp).size(36.dp),
            onClick = onBack,
            shape = CircleShape
        ) { focused ->
            Box(
                modifier = Modifier.fillMaxSize().background(if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface, CircleShape),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}
