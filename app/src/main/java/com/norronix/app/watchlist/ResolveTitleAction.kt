/*
 * Click handler that checks the optional year text and, if the check passes, asks the resolver to
 * match the current title, year and kind, storing the result in the shared resolution state.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal class ResolveTitleAction(
    private val resolver: WatchlistTitleResolver,
    private val yearState: MutableState<String>,
    private val resolutionState: MutableState<WatchlistTitleResolution?>,
    private val errorState: MutableState<String?>,
    private val titleState: MutableState<String>,
    private val kindState: MutableState<String?>
) : () -> Unit {
    override operator fun invoke() {
        val year = yearState.value.trim().toIntOrNull()
        // A blank year passes as null; text such as "abc" or "1750" clears any earlier resolution
        // and sets the error message instead.
        if (yearState.value.isNotBlank() && (year == null || year !in 1800..2199)) {
            resolutionState.value = null
            errorState.value =
                "Enter a year between 1800 and 2199, or leave it blank."
            return
        }
        resolutionState.value =
            resolver.resolve(titleState.value, year, kindState.value)
    }
}
