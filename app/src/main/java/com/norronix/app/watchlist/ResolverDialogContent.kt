/*
 * Draws the body of the add-to-watchlist dialog as lazy item content: title and year fields, kind
 * filter chips, a search button and a status hint. Every input lives in a MutableState holder
 * passed in by the caller and shared with the action classes, so edits made here are what
 * ResolveTitleAction reads when Find matches is tapped. The hint below the button follows the
 * status that resolving writes back into resolutionState.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment

internal class ResolverDialogContent(
    private val resolver: WatchlistTitleResolver,
    private val titleState: MutableState<String>,
    private val yearState: MutableState<String>,
    private val kindState: MutableState<String?>,
    private val resolutionState: MutableState<WatchlistTitleResolution?>,
    private val errorState: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(text = "Add to Watchlist", style = MaterialTheme.typography.headlineSmall)
        // remember with no key keeps a single TitleChange instance across recompositions, so the
        // callback is not rebuilt and always writes into the same titleState.
        OutlinedTextField(value = titleState.value, onValueChange = remember {
            TitleChange(
                titleState
            )
        }, label = { Text("Title") }, singleLine = true)
        OutlinedTextField(value = yearState.value, onValueChange = remember {
            YearChange(
                yearState
            )
        }, label = { Text("Year (optional)") }, singleLine = true)
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // A null kind stands for All, so the All chip is shown selected while kindState is
            // null; remember is keyed by kind so each chip keeps its own action.
            listOf<Pair<String?, String>>(
                null to "All",
                "movie" to "Movie",
                "series" to "Series"
            ).forEach { (kind, label) ->
                FilterChip(
                    selected = kindState.value == kind,
                    onClick = remember(kind) { KindSelectAction(kind, kindState) },
                    label = { WatchlistResolverLabel(label) })
            }
        }
        TextButton(onClick = ResolveTitleAction(
            resolver, yearState, resolutionState, errorState, titleState, kindState
        )) { Text(text = "Find matches") }
        // A null resolution means no search has run yet, or the last year check failed and cleared
        // it.
        when (resolutionState.value?.status) {
            null -> Text(
                text = "Searches your current provider catalog. Nothing is saved until you choose a result and tap Save."
            )

            WatchlistResolutionStatus.NEEDS_TITLE -> Text("Enter a movie or series title.")
            WatchlistResolutionStatus.NOT_FOUND -> Text("No matching provider title. Try a different title, year or type.")
            else -> Text(
                "Choose a title, then set an optional language preference."
            )
        }
    }
}
