/*
 * Renders the watchlist dialog body as a scrolling list, and implements a composable function type
 * so that an instance can stand wherever a no-argument composable lambda is expected. It holds the
 * query, resolution, error, entry, selection and language states plus a dismiss callback. It
 * passes every one of them unchanged to WatchlistLazyColumnContent, which builds the list's rows.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WatchlistDialogContent(
    private val titleState: MutableState<String>,
    private val yearState: MutableState<String>,
    private val kindState: MutableState<String?>,
    private val resolver: WatchlistTitleResolver,
    private val resolutionState: MutableState<WatchlistTitleResolution?>,
    private val errorState: MutableState<String?>,
    private val entriesState: State<List<WatchlistEntry>>,
    private val selectedState: MutableState<WatchlistEntry?>,
    private val languagesState: MutableState<List<WatchlistLanguageOption>>,
    private val onDismiss: () -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Padding comes before the size caps, so the 20dp sits outside the 640 by 600dp limits.
        // The list scrolls once its rows pass the height cap.
        LazyColumn(
            modifier = Modifier.padding(20.dp).widthIn(max = 640.dp).heightIn(max = 600.dp),
            content = WatchlistLazyColumnContent(
                titleState,
                yearState,
                kindState,
                resolver,
                resolutionState,
                errorState,
                entriesState,
                selectedState,
                languagesState,
                onDismiss
            )
        )
    }
}
