/*
 * Renders the TV Series browse screen and the row used by its list layout. AkiTVSeriesView keeps
 * five saveable states (layout, sort, source, category and year) and reads the browse catalog
 * entry for the chosen source. It passes the four filter values, with the view model's series and
 * groups, to filterSeries, whose result feeds either a LazyVerticalGrid or a TvLazyColumn. Cells
 * are built by SeriesGridItemContent and SeriesListItemContent, which cast each item back to
 * Series; list cells go through AndroidTVSeriesListRow. Changing the source clears category and
 * year, because both option lists depend on the source.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series
import com.norronix.app.models.catalogYear
import com.norronix.app.ui.components.AkiTVBrowseFocusScope
import com.norronix.app.ui.components.AkiTVFilterDropdown
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVVODCategories
import com.norronix.app.ui.components.LocalAkiTVCardActions
import com.norronix.app.ui.components.akiTVBrowseFocus

/**
 * The Series screen: categories on the left; source, year, sort and layout filters over a grid or
 * list of the series they leave. Filters and the focused card are saved, so they are back after
 * the details.
 */
@Suppress("UNCHECKED_CAST")
@Composable
fun AkiTVSeriesView(viewModel: AkiViewModel) = AkiTVBrowseFocusScope {
    val layoutMode = rememberSaveable(init = AndroidTVSeriesLayoutModeState)
    val sortMode = rememberSaveable(init = AndroidTVSortModeState)
    // Null in the source, category and year states means no filter; the source and year dropdowns
    // turn their "All ..." option back into null.
    val selectedProviderID = rememberSaveable(init = AndroidTVSelectedProviderIdState)
    val selectedCategoryID = rememberSaveable(init = AndroidTVSelectedCategoryIdState)
    val selectedYear = rememberSaveable(init = AndroidTVSelectedYearState)
    // collectAsState gives the provider flow's current value on each recomposition, so an added or
    // removed source changes the dropdown options.
    val providers = viewModel.providers.collectAsState().value
    // A source filter narrows the categories and years offered to that source's series.
    val browse = viewModel.browseCatalog.seriesByProvider[selectedProviderID.value]
        ?: viewModel.browseCatalog.seriesByProvider.getValue(null)
    // Recomputed on every recomposition from the current filter values; it is typed List<Any?>
    // because the grid and list key and content helpers take untyped items.
    val items: List<Any?> = filterSeries(
        selectedProviderID.value, selectedCategoryID.value, selectedYear.value, sortMode.value, viewModel.series, viewModel.groups
    )
    Row(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(horizontal = 24.dp, vertical = 20.dp),
        horizontalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // The count shown beside "All Series" is the number of titles in the selected source's
        // browse entry, not the number left after filtering.
        AkiTVVODCategories(browse.categories, selectedCategoryID.value, browse.titles.size, "All Series") { selectedCategoryID.value = it }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("Series", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                // The dropdown returns only a name, so the id is recovered from the first provider
                // with that name; two providers that share a name both resolve to the first.
                AkiTVFilterDropdown(
                    label = providers.firstOrNull { it.id == selectedProviderID.value }?.name ?: "All Sources",
                    options = listOf("All Sources") + providers.map { it.name },
                    selected = providers.firstOrNull { it.id == selectedProviderID.value }?.name ?: "All Sources"
                ) { name ->
                    selectedProviderID.value = providers.firstOrNull { it.name == name }?.id
                    // Both category and year options come from the new source's browse entry, so a
                    // previous choice might not exist there.
                    selectedCategoryID.value = null
                    selectedYear.value = null
                }
                // A choice not found in browse.years, such as "All Years", becomes null, which
                // removes the year filter.
                AkiTVFilterDropdown(label = selectedYear.value ?: "All Years", options = listOf("All Years") + browse.years, selected = selectedYear.value ?: "All Years") {
                    selectedYear.value = it.takeIf { it in browse.years }
                }
                // The label is the only link back to the enum: first picks the earliest entry with
                // that label and throws NoSuchElementException if none matches.
                AkiTVFilterDropdown(label = "Sort: ${sortMode.value.label}", options = AndroidTVSeriesSortMode.entries.map { it.label }, selected = sortMode.value.label) { label ->
                    sortMode.value = AndroidTVSeriesSortMode.entries.first { it.label == label }
                }
                AkiTVFilterDropdown(label = layoutMode.value.label, options = AndroidTVSeriesLayoutMode.entries.map { it.label }, selected = layoutMode.value.label) { label ->
                    layoutMode.value = AndroidTVSeriesLayoutMode.entries.first { it.label == label }
                }
            }
            // Each layout has its own lazy container, so switching layouts drops the other
            // container and its scroll position.
            when (layoutMode.value) {
                // Adaptive(138.dp) fits as many columns as a 138dp minimum allows and shares out
                // the rest; at 600dp wide that gives 4 columns of 150dp.
                AndroidTVSeriesLayoutMode.Grid -> LazyVerticalGrid(columns = GridCells.Adaptive(138.dp), contentPadding = PaddingValues(bottom = 40.dp)) {
                    // Keys come from each series id, so ids must be unique within items, because
                    // lazy grids reject duplicate keys; every item spans one cell and shares the
                    // null content type.
                    items(
                        count = items.size,
                        key = GridItemKeyAt(GridSeriesIdKey as (Any?) -> Any, items),
                        span = GridItemSpanAt({ _, _ -> GridItemSpan(1) }, items),
                        contentType = GridContentTypeAt(SeriesGridNullContentType, items)
                    ) { index -> SeriesGridItemContent(items, viewModel).invoke(this, index) }
                }
                // Rows are 8dp apart, and the 40dp bottom padding leaves space after the last row,
                // as in the grid.
                AndroidTVSeriesLayoutMode.List -> TvLazyColumn(contentPadding = PaddingValues(bottom = 40.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(
                        count = items.size,
                        key = ListItemKeyAt(ListSeriesIdKey as (Any?) -> Any, items),
                        contentType = ListContentTypeAt(SeriesListNullContentType, items)
                    ) { index -> SeriesListItemContent(items, viewModel.groups, viewModel).invoke(this, index) }
                }
            }
        }
    }
}

/**
 * One series as a list row: its name over its category, year and rating; a long press opens the
 * card actions for the series.
 */
@Composable
internal fun AndroidTVSeriesListRow(series: Series, categoryName: String?, onClick: () -> Unit) {
    // Read here because a CompositionLocal can only be read in composable code, and the
    // onLongClick lambda is not composable.
    val cardActions = LocalAkiTVCardActions.current
    // The key "series:" plus the id names this row to the browse focus scope, so series ids must
    // be unique among the rows.
    AkiTVFocusWrapper(
        modifier = Modifier.fillMaxWidth().akiTVBrowseFocus("series:${series.id}"),
        onClick = onClick,
        focusedScale = 1.01f,
        onLongClick = { cardActions("series", series.id) }
    ) { focused ->
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface)
                .padding(horizontal = 14.dp, vertical = 10.dp)
        ) {
            Text(series.name, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Null parts are dropped before joining, so a series with no category and no rating
            // shows only its year, with no bullet; a blank rating counts as missing.
            Text(
                listOfNotNull(categoryName, series.releaseDate.catalogYear(), series.rating?.takeIf { it.isNotBlank() }).joinToString(" • "),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 10.sp
            )
        }
    }
}
