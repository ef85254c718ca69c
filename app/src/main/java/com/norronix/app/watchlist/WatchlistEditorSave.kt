/*
 * Saves an editor entry. A new entry is added with its language cleaned first, and an existing one
 * only has its language set by id. busy is cleared in finally even on failure, and onDismiss runs
 * only after the store call succeeds.
 */
package com.norronix.app.watchlist

import androidx.compose.runtime.MutableState

internal suspend fun saveWatchlistEntry(
    isNew: Boolean,
    store: WatchlistStore,
    entry: WatchlistEntry,
    onDismiss: () -> Unit,
    busy: MutableState<Boolean>,
    language: MutableState<String>,
    error: MutableState<String?>,
) {
    busy.value = true
    try {
        if (isNew) store.add(
            entry.copy(
                preferredLanguage = WatchlistEntry.cleanLanguage(
                    language.value
                )
            )
        )
        else store.setLanguage(entry.id, language.value)
        onDismiss()
    } catch (e: Exception) {
        error.value = e.message ?: "Unable to save title."
    } finally {
        busy.value = false
    }
}
