/*
 * Renders the watchlist panel as one column: a heading, a cloud-sync button with its latest status
 * message, a find button, a loading or empty notice, a capped scrolling list of entries, and a
 * close button. All the flags and selections are MutableState holders owned by the caller. The
 * click handlers and the list builder write to those same holders, so each change recomposes both
 * this panel and the caller. The sync object comes from the context, and its message flow is
 * collected as state so that each new message updates the text under the button.
 */
package com.norronix.app.watchlist

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun WatchlistAccessButtonContent(
    context: Context,
    scope: CoroutineScope,
    searching: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    entries: State<List<WatchlistEntry>>,
    movies: List<Movie>,
    series: List<Series>,
    onMovie: (Movie) -> Unit,
    onSeries: (Series) -> Unit,
    visible: MutableState<Boolean>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
    editing: MutableState<WatchlistEntry?>,
    store: WatchlistStore,
) {
    Column(
        Modifier
            .padding(20.dp)
            .widthIn(max = 640.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Watchlist", style = MaterialTheme.typography.headlineSmall)
        // remember has no keys, so the object from the first composition is reused on every
        // recomposition instead of being fetched again.
        val sync = remember { WatchlistCloudSync.get(context) }
        val syncMessage by sync.syncMessage.collectAsState()
        OutlinedButton(
            onClick = WatchlistSyncClick(scope, sync),
            content = WatchlistSyncButtonText.content,
        )
        // Copying the delegated value into a local lets Kotlin smart-cast it to non-null, which it
        // cannot do on a delegated property.
        val resolvedSyncMessage = syncMessage
        if (resolvedSyncMessage != null) Text(resolvedSyncMessage)
        TextButton(
            onClick = WatchlistSearchClick(searching),
            content = WatchlistFindButtonText.content,
        )
        // Loading takes priority over the empty notice, so an empty list shows only the spinner
        // while loading, and nothing at all once entries exist.
        when {
            loading.value -> CircularProgressIndicator()
            entries.value.isEmpty() -> {
                Text("Your watchlist is empty. Add a movie or series from its details.")
            }
        }
        // The list is built even while loading or empty. The 500dp cap makes long watchlists
        // scroll inside it and keeps the close button in view below.
        LazyColumn(
            Modifier.heightIn(max = 500.dp),
            content = WatchlistLazyContent(
                entries = entries,
                movies = movies,
                series = series,
                onMovie = onMovie,
                onSeries = onSeries,
                visible = visible,
                error = error,
                busy = busy,
                editing = editing,
                scope = scope,
                store = store,
            ),
        )
        TextButton(
            onClick = WatchlistHideClick(visible),
            content = { Text("Close") },
        )
    }
}
