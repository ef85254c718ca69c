/*
 * Shows the user's favorite channels, movies and series, with the watchlist access button always
 * at the top. When all three favorite lists are empty, it shows an empty-state prompt whose action
 * sets the view model's current screen to Landing. Otherwise, a row of chips chooses one of four
 * tabs, and the scrollable area below renders one or more FavoritesSection rows for that tab.
 * FavoritesSection takes an untyped list and picks a channel, movie or series card for each
 * element by its runtime type. Card taps call back into the view model to open details, select a
 * channel or toggle a favorite.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.ChannelCard
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.ui.components.AkiTVBrowseChip
import com.norronix.app.ui.components.MovieCard
import com.norronix.app.ui.components.SeriesCard
import com.norronix.app.watchlist.WatchlistAccessButton

@Composable
fun AkiTVFavoritesView(viewModel: AkiViewModel) {
    // These labels also serve as the selection values matched by the when below. Renaming one here
    // without renaming its branch would leave that tab showing nothing.
    val tabs = listOf("All", "Channels", "Movies", "Series")
    // rememberSaveable keeps the chosen tab across recomposition and saved-state restores. It
    // starts at "All".
    var selectedTab by rememberSaveable { mutableStateOf("All") }

    val favoriteChannels = viewModel.favoriteChannels
    val favoriteMovies = viewModel.favoriteMovies
    val favoriteSeries = viewModel.favoriteSeries
    // This is false only when all three lists are empty. For example, zero channels and zero
    // movies but one series still shows the tabs.
    val hasFavorites = favoriteChannels.isNotEmpty() || favoriteMovies.isNotEmpty() || favoriteSeries.isNotEmpty()

    Column(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        WatchlistAccessButton(
            viewModel.movies,
            viewModel.series,
            { viewModel.openMovieDetails(it) },
            { viewModel.openSeriesDetails(it) }
        )

        if (!hasFavorites) {
            // weight(1f) hands this box all the height left below the watchlist button.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                AkiTVEmptyStateView(
                    "No Favorites Yet",
                    "Star your favorite content to build your collection.",
                    "Explore Home",
                    { viewModel.currentScreen = AkiScreen.Landing },
                    isCompact = true
                )
            }
        } else {
            Column(Modifier.weight(1f)) {
                LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 20.dp, vertical = 10.dp), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    items(tabs) { tab ->
                        AkiTVBrowseChip(tab, selectedTab == tab, { selectedTab = tab })
                    }
                }

                // Under "All", each non-empty kind gets its own titled section. A single-kind tab
                // passes a null title and draws its list even when that list is empty, which
                // leaves a blank row.
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(bottom = 60.dp)) {
                    when (selectedTab) {
                        "All" -> {
                            if (favoriteChannels.isNotEmpty()) FavoritesSection("Channels", favoriteChannels, viewModel)
                            if (favoriteMovies.isNotEmpty()) FavoritesSection("Movies", favoriteMovies, viewModel)
                            if (favoriteSeries.isNotEmpty()) FavoritesSection("Series", favoriteSeries, viewModel)
                        }
                        "Channels" -> FavoritesSection(null, favoriteChannels, viewModel)
                        "Movies" -> FavoritesSection(null, favoriteMovies, viewModel)
                        "Series" -> FavoritesSection(null, favoriteSeries, viewModel)
                    }
                }
            }
        }
    }
}

@Composable
fun FavoritesSection(title: String?, items: List<Any>, viewModel: AkiViewModel) {
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        if (title != null) {
            Text(text = title, color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 20.dp, vertical = 4.dp))
        }
        LazyRow(contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(0.dp)) {
            // Keys are prefixed by type so ids of different kinds cannot collide
            items(items, key = { item ->
                when (item) {
                    is Channel -> "channel:${item.id}"
                    is Movie -> "movie:${item.id}"
                    is Series -> "series:${item.id}"
                    else -> item.toString()
                }
            }) { item ->
                when (item) {
                    is Channel -> ChannelCard(item, true, { viewModel.toggleFavorite(item.id) }, viewModel.selectedChannel?.id == item.id) { viewModel.selectChannel(item) }
                    is Movie -> MovieCard(item, { viewModel.openMovieDetails(item) })
                    is Series -> SeriesCard(item, { viewModel.openSeriesDetails(item) })
                    else -> {}
                }
            }
        }
    }
}
