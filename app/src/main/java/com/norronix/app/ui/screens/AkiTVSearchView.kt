/*
 * Builds the TV search screen: a text field bound to the view model's global search text, a row of
 * category chips, and a body that shows a prompt, a progress spinner, an empty message or a
 * results list. Movies, series and channels are matched locally inside a produceState block. That
 * block restarts whenever the query or any catalogue list changes, clears the previous results,
 * waits briefly, and then matches on a background dispatcher. Program results and their loading
 * flag come from the view model instead. The saved category selection decides which result lists
 * are shown and whether a pending program search counts as still searching. ResultsList lays out
 * the non-empty sections, and ResultRow draws one movie, series, channel or program with a title,
 * subtitle, image and focus key taken from its runtime type.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SearchOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Series
import com.norronix.app.ui.components.AkiTVBrowseChip
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.LocalAkiTVCardActions
import com.norronix.app.ui.components.akiTVBrowseFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The screen never stores the query itself: it reads viewModel.globalSearchText and writes changes
 * back through performGlobalSearch, so both typing and clearing go through the view model.
 */
@Composable
fun AkiTVSearchView(viewModel: AkiViewModel) {
    // The category survives recreation through rememberSaveable. The state object is kept as well
    // as the delegated value so it can be handed to the chip items, which change it.
    val selectedCategoryState = rememberSaveable(init = SelectedCategoryInit)
    var selectedCategory by selectedCategoryState
    // These labels must match the literal comparisons further down exactly; a label spelled
    // differently would select nothing but its own empty filter.
    val categories = listOf("All", "Programs", "Channels", "Movies", "Series")

    val query = viewModel.globalSearchText
    val catalogMovies = viewModel.movies
    val catalogSeries = viewModel.series
    val catalogChannels = viewModel.channels
    // This flag is true only while a non-blank query is being debounced and matched. It is plain
    // remember, so it starts false again after recreation.
    var isSearchingCatalogue by remember { mutableStateOf(false) }
    // Each key change cancels the running block, including its delay, and starts a new one. Fast
    // typing therefore reaches the matcher only after input has paused for the debounce time.
    val matches by produceState(
        initialValue = Triple(
            emptyList<Movie>(),
            emptyList<Series>(),
            emptyList<Channel>()
        ),
        query,
        catalogMovies,
        catalogSeries,
        catalogChannels
    ) {
        // Results are emptied first so matches for an older query are never shown beside a newer
        // one. For a non-blank query the flag set just below makes the screen show progress rather
        // than No Results.
        value = Triple(emptyList(), emptyList(), emptyList())
        // A blank query, whether empty or only whitespace, skips matching and leaves empty lists;
        // the screen then shows InitialSearchState.
        if (query.isBlank()) {
            isSearchingCatalogue = false
            return@produceState
        }
        isSearchingCatalogue = true
        try {
            // Short debounce before matching the catalogue off the main thread
            delay(200)
            value = withContext(Dispatchers.Default) {
                SearchMatches(catalogMovies, catalogSeries, catalogChannels, query)()
            }
        } finally {
            // The finally block runs both on normal completion and on cancellation by a new key,
            // so an abandoned match cannot leave the spinner showing.
            isSearchingCatalogue = false
        }
    }
    // The Triple is taken apart in the order it is built: movies, series, channels.
    val (filteredMovies, filteredSeries, filteredChannels) = matches
    // Program results are not part of the local match; their loading state is read separately from
    // viewModel.isSearchingPrograms.
    val filteredPrograms = viewModel.searchResultsPrograms

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    // The Clear chip uses this same requester to put focus back into the field.
    val searchFieldFocusRequester = remember { FocusRequester() }
    val horizontalPadding = 32.dp

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .padding(top = 24.dp)
    ) {
        Row(
            modifier = Modifier.padding(horizontal = horizontalPadding),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Each keystroke goes to performGlobalSearch, which makes globalSearchText the value
            // this field shows.
            OutlinedTextField(
                value = query,
                onValueChange = { viewModel.performGlobalSearch(it) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(searchFieldFocusRequester),
                placeholder = { Text("Search movies, shows, channels, or programs…") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color.White) },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = {
                    keyboardController?.hide()
                    focusManager.moveFocus(FocusDirection.Down)
                }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    focusedContainerColor = AkiTVFocusStyle.focusedSurface,
                    unfocusedContainerColor = AkiTVFocusStyle.surface,
                    cursorColor = AkiTVFocusStyle.cyan,
                    focusedBorderColor = AkiTVFocusStyle.cyan,
                    unfocusedBorderColor = AkiTVFocusStyle.mutedBorder
                )
            )
            // Clear appears for any non-empty query, even one made only of spaces, while the chips
            // and results below require a non-blank query.
            if (query.isNotEmpty()) {
                // Clearing makes the query empty, which hides this chip. Focus is therefore moved
                // back to the field so it does not rest on a chip that no longer exists.
                AkiTVBrowseChip("Clear", false, onClick = {
                    viewModel.performGlobalSearch("")
                    searchFieldFocusRequester.requestFocus()
                })
            }
        }

        if (query.isNotBlank()) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // The chip renderer is built once for the row and called for each index with the
                // lazy item scope as its receiver.
                val chip = SearchCategoryItem(categories, selectedCategoryState)
                items(categories.size) { index -> chip(this, index) }
            }
        }

        // "All" passes every list through; any other category keeps only its own list. For
        // example, "Channels" leaves movies, series and programs empty.
        val displayMovies = if (selectedCategory == "All" || selectedCategory == "Movies") filteredMovies else emptyList()
        val displaySeries = if (selectedCategory == "All" || selectedCategory == "Series") filteredSeries else emptyList()
        val displayChannels = if (selectedCategory == "All" || selectedCategory == "Channels") filteredChannels else emptyList()
        val displayPrograms = if (selectedCategory == "All" || selectedCategory == "Programs") filteredPrograms else emptyList()
        // The program search counts as pending only when program results would be shown. With
        // "Movies" selected, a slow program search does not hold back movie results.
        val isWaitingForPrograms = selectedCategory == "All" || selectedCategory == "Programs"
        val isSearchPending = isSearchingCatalogue || (isWaitingForPrograms && viewModel.isSearchingPrograms)

        // The order of these checks matters. A blank query shows the prompt first. The pending
        // check comes before the empty check, so lists that were just cleared during the debounce
        // show progress instead of No Results.
        when {
            query.isBlank() -> InitialSearchState(horizontalPadding)
            // weight(1f) gives the spinner the rest of the column's height, so it is centred below
            // the search row.
            isSearchPending -> SearchProgressState(Modifier.weight(1f))
            displayMovies.isEmpty() &&
                displaySeries.isEmpty() &&
                displayChannels.isEmpty() &&
                displayPrograms.isEmpty() -> NoResultsState(query)
            else -> ResultsList(displayMovies, displaySeries, displayChannels, displayPrograms, viewModel, horizontalPadding)
        }
    }
}

@Composable
private fun SearchProgressState(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = AkiTVFocusStyle.cyan,
                strokeWidth = 3.dp
            )
            Text("Searching your library…", color = Color.White.copy(alpha = 0.85f), fontSize = 15.sp)
        }
    }
}

@Composable
fun InitialSearchState(horizontalPadding: Dp) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = horizontalPadding, vertical = 40.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Search your library", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Select the search field and enter a channel, movie, show, or program name.",
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 14.sp
        )
    }
}

@Composable
fun NoResultsState(query: String) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Icon(Icons.Default.SearchOff, contentDescription = null, modifier = Modifier.size(80.dp), tint = Color.White.copy(alpha = 0.1f))
        Spacer(Modifier.height(20.dp))
        Text("No Results Found", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "We couldn't find anything matching \"$query\". Try a different keyword.",
            color = Color.White.copy(alpha = 0.6f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun ResultsList(
    filteredMovies: List<Movie>,
    filteredSeries: List<Series>,
    filteredChannels: List<Channel>,
    filteredPrograms: List<ProgramEntry>,
    viewModel: AkiViewModel,
    horizontalPadding: Dp
) {
    // Sections always appear in the order programs, movies, series, channels, whatever the
    // category. A section and its heading are added only when its list is non-empty.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(horizontal = horizontalPadding, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        if (filteredPrograms.isNotEmpty()) {
            // Heading keys are fixed strings, one for each section.
            item(key = "program-header") { SearchResultHeading("Programs") }
            // A programme tunes the channel it airs on and opens the live player.
            val row = ProgramEntryRowItem(filteredPrograms, viewModel)
            items(filteredPrograms.size, key = { index -> ProgramKey(index, filteredPrograms[index]) }) { index -> row(this, index) }
        }
        if (filteredMovies.isNotEmpty()) {
            item(key = "movie-header") { SearchResultHeading("Movies") }
            // Keys are prefixed by kind, so a movie, a series and a channel with one id differ.
            val row = MovieRowItem(filteredMovies, viewModel)
            items(filteredMovies.size, ResultsItemKey(MovieKey, filteredMovies), ResultsContentType(ResultsNullContentType, filteredMovies)) { index -> row(this, index) }
        }
        if (filteredSeries.isNotEmpty()) {
            item(key = "series-header") { SearchResultHeading("Series") }
            val row = SeriesRowItem(filteredSeries, viewModel)
            items(filteredSeries.size, ResultsItemKey(SeriesKey, filteredSeries), ResultsContentType(ResultsNullContentType, filteredSeries)) { index -> row(this, index) }
        }
        if (filteredChannels.isNotEmpty()) {
            item(key = "channel-header") { SearchResultHeading("Channels") }
            val row = ChannelRowItem(filteredChannels, viewModel)
            items(filteredChannels.size, ResultsItemKey(ChannelKey, filteredChannels), ResultsContentType(ResultsNullContentType, filteredChannels)) { index -> row(this, index) }
        }
    }
}

@Composable
private fun SearchResultHeading(title: String) {
    Text(
        title,
        modifier = Modifier.padding(top = 12.dp, bottom = 6.dp),
        color = Color.White,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold
    )
}

@Composable
fun <T> ResultRow(item: T, onClick: () -> Unit, model: AkiViewModel? = null) {
    // Examples: a movie with a null year gets the subtitle "Movie"; a series with 3 seasons gets
    // "3 Seasons", and one with none gets "View seasons and episodes"; an item of any other type
    // becomes "Unknown" with no image.
    val (name, subtitle, image) = when (item) {
        is Movie -> Triple(item.name, item.year ?: "Movie", item.posterURL)
        is Series -> Triple(item.name, if (item.seasons.isEmpty()) "View seasons and episodes" else "${item.seasons.size} Seasons", item.coverURL)
        is Channel -> Triple(item.name, "Live Channel", item.logoURL)
        is ProgramEntry -> {
            // The channel is found by a linear scan comparing ids. With no model, or with no
            // channel whose id matches, the subtitle reads "Showing on: Live Program" and the
            // image is null.
            val channel = model?.channels?.firstOrNull { it.id == item.channelID }
            Triple(item.title, "Showing on: ${channel?.name ?: "Live Program"}", channel?.logoURL)
        }
        else -> Triple("Unknown", "", null)
    }
    // The card actions come from the composition, so this row opens whatever actions handler the
    // surrounding screen provides.
    val actions = LocalAkiTVCardActions.current
    // Each focus key is prefixed by its kind. A program is keyed by its channel id and title, and
    // an item of any other type by its display name.
    AkiTVFocusWrapper(
        Modifier.fillMaxWidth().akiTVBrowseFocus(when (item) {
            is Movie -> "movie:${item.id}"
            is Series -> "series:${item.id}"
            is Channel -> "channel:${item.id}"
            is ProgramEntry -> "program:${item.channelID}:${item.title}"
            else -> name
        }),
        onClick = onClick,
        onLongClick = {
            // Programs open the card actions of the channel they air on
            when (item) {
                is Movie -> actions("movie", item.id)
                is Series -> actions("series", item.id)
                is Channel -> actions("channel", item.id)
                is ProgramEntry -> actions("channel", item.channelID)
            }
        }
    ) { focused ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The image can be null for a program without a matching channel or for an unknown
            // item; it is cropped to fill a fixed 76 by 46 thumbnail.
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier
                    .width(76.dp)
                    .height(46.dp)
                    .clip(RoundedCornerShape(10.dp)),
                contentScale = ContentScale.Crop
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                Text(subtitle, color = Color.White.copy(alpha = 0.72f), fontSize = 13.sp)
            }
            // Movies and series are labelled Details. Channels, programs and items of any other
            // type are labelled Watch.
            Text(
                if (item is Movie || item is Series) "Details" else "Watch",
                color = Color.White,
                fontSize = 13.sp
            )
        }
    }
}
