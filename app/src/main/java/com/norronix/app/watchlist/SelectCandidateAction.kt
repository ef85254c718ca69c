/*
 * Click handler that turns one resolved candidate into the selected watchlist entry and loads that
 * candidate's language options.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class SelectCandidateAction(
    private val candidate: WatchlistTitleCandidate,
    private val resolutionState: MutableState<WatchlistTitleResolution?>,
    private val selectedState: MutableState<WatchlistEntry?>,
    private val languagesState: MutableState<List<WatchlistLanguageOption>>,
    private val errorState: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        try {
            // If resolutionState is null or selectedEntry throws, the exception message goes to
            // errorState and both the selection and the languages keep their old values.
            selectedState.value = resolutionState.value!!.selectedEntry(candidate.id)
            languagesState.value = candidate.languages
        } catch (e: Exception) {
            errorState.value = e.message
        }
    }
}
