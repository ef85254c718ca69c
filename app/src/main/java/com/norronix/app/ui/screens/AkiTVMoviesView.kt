/*
 * Shows the movie catalogue as a grid or list that is filtered and sorted by choices held in
 * saveable state. The titles always come from the all-sources catalogue, the null key of
 * moviesByProvider. The chosen source decides which categories, years and ratings are offered,
 * while filterMovies narrows the titles to that source by the prefix of each movie id.
 * filterMovies reruns only when the catalogue or one of the filter or sort choices changes, and
 * its result feeds both layouts and the title count. Changing the source clears the category, year
 * and rating, because their options belong to the source.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie
import com.norronix.app.models.VOD_UNCATEGORIZED
import com.norronix.app.models.catalogRating
import com.norronix.app.models.movieYear
import com.norronix.app.ui.components.AkiTVBrowseChip
import com.norronix.app.ui.components.AkiTVFilterDropdown
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVVODCategories
import com.norronix.app.ui.components.LocalAkiTVCardActions
import com.norronix.app.ui.components.akiTVBrowseFocus

/**
 * The Movies tab: categories on the left; sort, layout and filters over a grid or a list of the
 * movies that pass them. A card opens the movie's details; a long press opens its card menu.
 */
@Composable
fun AkiTVMoviesView(viewModel: AkiViewModel) {
    // Saveable, so the choices survive a trip into a movie's details and back.
    val layoutMode = rememberSaveable { layoutModeState() }
    val sortMode = rememberSaveable { sortModeState() }
    val providerID = rememberSaveable { selectedProviderIDState() }
    val categoryID = rememberSaveable { selectedCategoryIDState() }
    val year = rememberSaveable { selectedYearState() }
    val rating = rememberSaveable { selectedRatingState() }
    // Collected as state, so the Source dropdown follows the view model's provider list as it
    // changes.
    val providers by viewModel.providers.collectAsState()
    val byProvider = viewModel.browseCatalog.moviesByProvider
    // When there is no null entry, the titles are empty and the no-match message is shown.
    val catalogue = byProvider[null]?.titles ?: emptyList()
    // The category, year and rating options are those of the chosen source.
    val browse = byProvider[providerID.value] ?: byProvider[null]
    // The keys cover every input that filterMovies reads. Layout mode is left out because it only
    // changes how the same list is drawn.
    val movies = remember(catalogue, providerID.value, categoryID.value, year.value, rating.value, sortMode.value) {
        filterMovies(providerID.value, categoryID.value, year.value, rating.value, sortMode.value, catalogue)
    }
    Row(modifier = Modifier.fillMaxSize().background(Color.Black).padding(start = 20.dp, top = 16.dp, end = 12.dp)) {
        // The All Movies count is the chosen source's title total, or 0 when neither that source
        // nor the null entry has an entry.
        AkiTVVODCategories(browse?.categories ?: emptyList(), categoryID.value, browse?.titles?.size ?: 0, "All Movies") { categoryID.value = it }
        Column(modifier = Modifier.weight(1f).padding(start = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Movies", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text("${movies.size} titles", color = Color.White.copy(alpha = 0.55f), fontSize = 11.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Chips are built from the enum entries, so a new sort or layout mode shows up
                // here without other edits; the chip equal to the current value is drawn as
                // selected.
                AndroidTVMovieSortMode.entries.forEach { mode -> AkiTVBrowseChip(mode.label, sortMode.value == mode) { sortMode.value = mode } }
                Text("|", color = Color.White.copy(alpha = 0.3f))
                AndroidTVMovieLayoutMode.entries.forEach { mode -> AkiTVBrowseChip(mode.label, layoutMode.value == mode) { layoutMode.value = mode } }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                val source = providers.firstOrNull { it.id == providerID.value }?.name
                // The dropdown deals in names, so the chosen name is mapped back to an id. "All",
                // or a name that no provider has, maps to null, which means every source; when two
                // providers share a name, the first one wins.
                AkiTVFilterDropdown("Source: ${source ?: "All"}", listOf("All") + providers.map { it.name }, source ?: "All") { name ->
                    // Another source has other categories, years and ratings: those choices start over.
                    providerID.value = providers.firstOrNull { it.name == name }?.id
                    categoryID.value = null
                    year.value = null
                    rating.value = null
                }
                // Choosing "All" stores null, which filterMovies reads as no year filter; the
                // rating dropdown below works the same way.
                AkiTVFilterDropdown("Year: ${year.value ?: "All"}", listOf("All") + (browse?.years ?: emptyList()), year.value ?: "All") { year.value = it.takeIf { it != "All" } }
                AkiTVFilterDropdown("Rating: ${rating.value ?: "All"}", listOf("All") + (browse?.ratings ?: emptyList()), rating.value ?: "All") { rating.value = it.takeIf { it != "All" } }
            }
            // An empty result replaces either layout with a single message.
            if (movies.isEmpty()) {
                Text("No movies match these filters.", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            } else if (layoutMode.value == AndroidTVMovieLayoutMode.Grid) {
                // Adaptive cells fit as many columns of at least 138 dp as the width allows, and
                // the bottom padding keeps the last row clear of the screen edge.
                LazyVerticalGrid(columns = GridCells.Adaptive(138.dp), modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(bottom = 40.dp)) {
                    items(movies.size, key = GridItemKey(GridMovieIdSelector, movies), contentType = GridContentType(GridNullContentType, movies), itemContent = GridItemContent(movies, viewModel))
                }
            } else {
                TvLazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(4.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The list layout has its own key and content-type helpers, but it draws the
                    // same filtered movies.
                    items(movies.size, key = ListItemKey(ListMovieIdSelector, movies), contentType = ListContentType(ListNullContentType, movies), itemContent = ListItemContent(movies, viewModel))
                }
            }
        }
    }
}

/**
 * A row of the list layout: a small poster, the name, and the year and rating under it.
 */
@Composable
internal fun AndroidTVMovieListRow(movie: Movie, onClick: () -> Unit) {
    // The card-action handler comes from a composition local, so the row needs no view model; a
    // long press passes the kind "movie" and the movie's id.
    val cardActions = LocalAkiTVCardActions.current
    AkiTVFocusWrapper(
        modifier = Modifier.fillMaxWidth().height(64.dp).akiTVBrowseFocus("movie:${movie.id}"),
        onClick = onClick,
        focusedScale = 1.01f,
        onLongClick = { cardActions("movie", movie.id) }
    ) { focused ->
        Row(
            modifier = Modifier.fillMaxSize().background(if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AsyncImage(movie.posterURL, null, Modifier.width(32.dp).fillMaxHeight().clip(RoundedCornerShape(6.dp)), contentScale = ContentScale.Crop)
            Column(modifier = Modifier.weight(1f)) {
                Text(movie.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The year and the trimmed rating each drop out when null: a movie with both shows
                // the year, " • ", then "★ " and the rating, while one without a year shows only
                // "★ " and the rating.
                Text(listOfNotNull(movieYear(movie), movie.rating?.trim()?.let { "★ $it" }).joinToString(" • "), color = Color.White.copy(alpha = 0.6f), fontSize = 10.sp)
            }
        }
    }
}

/**
 * A movie belongs to the provider whose id, with a dash, begins the movie's id.
 */
internal fun belongsToProvider(movie: Movie, providerID: String) = movie.id.startsWith("$providerID-")

/**
 * A null filter imposes no restriction, and a movie must match every filter that is set.
 */
internal fun filterMovies(
    providerFilter: String?,
    categoryFilter: String?,
    yearFilter: String?,
    ratingFilter: String?,
    sortSelection: AndroidTVMovieSortMode,
    catalogue: List<Movie>
): List<Movie> {
    // Nothing to filter and the default order: hand back the catalogue untouched.
    if (providerFilter == null && categoryFilter == null && yearFilter == null && ratingFilter == null && sortSelection == AndroidTVMovieSortMode.Newest) return catalogue
    // Each filter left null evaluates to true. For example, with provider "p1" and year "2020", a
    // 2020 movie with id "p1-42" passes, while "p10-42" fails because it does not start with
    // "p1-". The unset category and rating filters pass both.
    var result = catalogue.filter { movie ->
        val movieProvider = providerFilter?.let { p ->
            belongsToProvider(movie, p)
        } ?: true
        // Movies without a category are matched against the uncategorized key.
        val category = categoryFilter?.let { c ->
            (movie.categoryID?.takeIf { it.isNotBlank() } ?: VOD_UNCATEGORIZED) == c
        } ?: true
        // Years are compared as the strings that movieYear yields, so the filter value must use
        // the same form.
        val year = yearFilter?.let { y ->
            movieYear(movie) == y
        } ?: true
        // Only the movie's rating is trimmed, so the filter value must already be trimmed to
        // match.
        val rating = ratingFilter?.let { r ->
            (movie.rating?.trim() == r)
        } ?: true
        // A movie is kept only when all four checks hold.
        movieProvider && category && year && rating
    }
    // Sorting runs after filtering, so only the movies that pass are ordered.
    result = when (sortSelection) {
        AndroidTVMovieSortMode.Title -> result.sortedWith(MovieNameComparator())
        // A missing or unparsable rating counts as -1.0 rather than null, so every movie has a
        // number to compare.
        AndroidTVMovieSortMode.Rating -> result
            .map { movie ->
                val rating = catalogRating(movie.rating) ?: -1.0
                // The lowercased name is computed once per movie and breaks ties between equal
                // ratings.
                Triple(movie, rating, movie.name.lowercase())
            }
            .sortedWith(MovieNameThenComparator<String, Triple<Movie, Double, String>>(MovieRatingDescendingComparator()))
            .map { it.first }
        // Newest keeps the catalogue order.
        AndroidTVMovieSortMode.Newest -> result
    }
    return result
}
