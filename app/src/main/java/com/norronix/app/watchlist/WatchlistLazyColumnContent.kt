/*
 * Fills the watchlist dialog's lazy list in a fixed order: a header holding the resolver form, one
 * row per candidate of the current resolution, then a dismiss footer. The candidate rows are built
 * from resolutionState as it stands when invoke runs.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class WatchlistLazyColumnContent(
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
) : (LazyListScope) -> Unit {
    override fun invoke(lazyColumn: LazyListScope) {
        lazyColumn.item { with(ResolverDialogContent(resolver, titleState, yearState, kindState, resolutionState, errorState)) { invoke() } }
        val resolution = resolutionState.value
        // With no resolution yet there are zero candidate rows, leaving only the header and
        // footer.
        val items = resolution?.candidates ?: emptyList()
        // Wraps the row object in the receiver lambda that items expects, forwarding the
        // LazyItemScope receiver and the index.
        val itemContent: @Composable LazyItemScope.(Int) -> Unit = WatchlistItemContent(items, resolutionState, entriesState, selectedState, languagesState, errorState)
            .let { content -> { index -> content(this, index) } }
        // Keys come from the same items list the rows read, so each key lines up with the row at
        // that index.
        val key: (Int) -> Any = WatchlistCandidateKey(items)
        // Returns null for every index, which puts all candidate rows in one shared content type.
        val contentType: (Int) -> Any? = { null }
        lazyColumn.items(
            count = items.size,
            key = key,
            contentType = contentType,
            itemContent = itemContent
        )
        val footer: DismissButton = DismissButton(onDismiss)
        lazyColumn.item { with(footer) { invoke() } }
    }
}
