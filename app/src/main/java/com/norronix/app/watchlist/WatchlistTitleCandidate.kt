/*
 * Wraps a watchlist entry with its summary and language options for display.
 */
package com.norronix.app.watchlist

data class WatchlistTitleCandidate(
    val entry: WatchlistEntry,
    val summary: String?,
    val languages: List<WatchlistLanguageOption>
) {
    val id: String get() = entry.id
    /**
     * Renders like "Dune · 2021 · Movie".
     */
    val label: String get() = "${entry.title} · ${entry.year ?: "Year unknown"} · ${if (entry.kind == "movie") "Movie" else "Series"}"
}
