/*
 * Renders one watchlist row in a lazy list, showing the entry's title, a kind and year line and an
 * optional preferred audio language, followed by Open, Edit and Remove buttons. Open resolves the
 * entry against the supplied movie or series catalog and hands the match to a callback, or reports
 * an error. Edit and Remove work only through the caller's shared state holders and the store,
 * with the busy flag gating both during a removal.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norronix.app.models.Movie
import com.norronix.app.models.Series

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.EntryItemContent(
    items: List<WatchlistEntry>,
    index: Int,
    movies: List<Movie>,
    series: List<Series>,
    onMovie: (Movie) -> Unit,
    onSeries: (Series) -> Unit,
    visible: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    editing: MutableState<WatchlistEntry?>,
    scope: CoroutineScope,
    store: WatchlistStore,
) {
    // The index must lie within items, or this lookup throws.
    val entry = items[index]
    Column(Modifier.fillMaxWidth().padding(vertical = 12.dp), Arrangement.Top, Alignment.Start) {
        Text(
            text = entry.title,
            style = MaterialTheme.typography.titleMedium,
        )
        // Any kind other than "movie" is labelled "Series", and listOfNotNull drops a missing
        // year, so a movie from 2010 shows "Movie · 2010" and one without a year shows "Movie".
        Text(
            listOfNotNull(
                if (entry.kind == "movie") "Movie" else "Series",
                entry.year?.toString(),
            ).joinToString(" · "),
        )
        entry.preferredLanguage?.let { language -> Text("Preferred audio: $language") }
        TextButton(onClick = {
            // Look up by provider item IDs first, then fall back to matching the entry's metadata.
            val movie = if (entry.kind == "movie") {
                // Only the catalog for the entry's kind is searched, and a provider ID hit wins
                // over a metadata match; a kind that is neither leaves both results null.
                movies.firstOrNull { it.id in entry.providerItemIDs }
                    ?: movies.firstOrNull { entry.matches(WatchlistEntry.from(it)) }
            } else null
            val matchedSeries = if (entry.kind == "series") {
                series.firstOrNull { it.id in entry.providerItemIDs }
                    ?: series.firstOrNull { entry.matches(WatchlistEntry.from(it)) }
            } else null

            if (movie != null) {
                // The shared visible flag is cleared before the callback runs.
                visible.value = false
                onMovie(movie)
            } else if (matchedSeries != null) {
                visible.value = false
                onSeries(matchedSeries)
            } else {
                // The entry is left in the store when no match is found.
                error.value =
                    "This title was not found in your current catalog. It remains saved in your watchlist."
            }
        }) { Text(L10n.open) }
        // Edit and Remove stay disabled while the shared busy flag is set.
        TextButton(
            onClick = { editing.value = entry },
            enabled = !busy.value,
        ) { Text("Edit") }
        TextButton(
            onClick = {
                scope.launch {
                    // Busy is set inside the coroutine, and any earlier error is cleared before
                    // the removal starts.
                    busy.value = true
                    error.value = null
                    try {
                        store.remove(entry.id)
                    } catch (exception: Exception) {
                        // An exception with no message falls back to L10n.actionFailed.
                        error.value = exception.message ?: L10n.actionFailed
                    } finally {
                        // Runs on both success and failure, so the buttons are re-enabled either
                        // way.
                        busy.value = false
                    }
                }
            },
            enabled = !busy.value,
        ) { Text(L10n.remove) }
        Divider()
    }
}
