/*
 * Draws one candidate row: a numbered label, an optional short summary, the audio languages and a
 * choose button, followed by a divider. The lazy list calls invoke with an index into items. The
 * button's click goes to SelectCandidateAction, which receives the resolution, selection, language
 * and error states shared with the rest of the dialog.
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
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class WatchlistItemContent(
    private val items: List<WatchlistTitleCandidate>,
    private val resolutionState: MutableState<WatchlistTitleResolution?>,
    private val entriesState: State<List<WatchlistEntry>>,
    private val selectedState: MutableState<WatchlistEntry?>,
    private val languagesState: MutableState<List<WatchlistLanguageOption>>,
    private val errorState: MutableState<String?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index comes from the lazy list's items call, whose count is items.size, so it stays
        // within range.
        val candidate = items[index]
        Column(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The !! relies on resolution being non-null whenever rows exist, because items came
            // from its candidates.
            val resolution = resolutionState.value
            // The number is the candidate's position plus one, so the third candidate shows "3.".
            // indexOf compares by equality, so duplicate candidates share the first match's
            // number.
            Text(
                text = "${resolution!!.candidates.indexOf(candidate) + 1}. ${candidate.label}",
                style = MaterialTheme.typography.titleMedium
            )
            // Null or blank summaries are skipped. Longer ones are cut to their first 180
            // characters, with no ellipsis.
            candidate.summary?.takeIf { it.isNotBlank() }?.let {
                Text(text = it.take(180))
            }
            Text(
                text = if (candidate.languages.isEmpty()) {
                    "Audio languages unknown"
                } else {
                    // Each language is mapped through WatchlistLanguageLabel and the results are
                    // joined with commas.
                    candidate.languages.joinToString(", ", transform = { WatchlistLanguageLabel(it) })
                }
            )
            // A candidate that is already on the watchlist cannot be added again
            val alreadyAdded = entriesState.value.any { it.matches(candidate.entry) }
            // ChooseLabel gets the same alreadyAdded flag that disables the button, so its text
            // matches the button's state.
            TextButton(
                enabled = !alreadyAdded,
                onClick = SelectCandidateAction(candidate, resolutionState, selectedState, languagesState, errorState)
            ) { with(ChooseLabel(alreadyAdded)) { invoke() } }
            Divider()
        }
    }
}
