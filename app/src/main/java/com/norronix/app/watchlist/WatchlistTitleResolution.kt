/*
 * Pairs a title query with the candidates found for it and derives a status from both;
 * selectedEntry then turns a chosen candidate id into an entry with the resolved language.
 */
package com.norronix.app.watchlist

data class WatchlistTitleResolution(
    val query: WatchlistTitleQuery,
    val candidates: List<WatchlistTitleCandidate>,
    val isExactTitleMatch: Boolean,
) {
    /**
     * Branches are checked in order, so a title that normalizes to empty wins even when candidates
     * exist.
     */
    val status: WatchlistResolutionStatus
        get() = when {
            WatchlistEntry.normalizedTitle(query.title).isEmpty() -> WatchlistResolutionStatus.NEEDS_TITLE
            candidates.isEmpty() -> WatchlistResolutionStatus.NOT_FOUND
            // A single candidate without an exact title match still needs selection.
            candidates.size == 1 && isExactTitleMatch -> WatchlistResolutionStatus.READY
            else -> WatchlistResolutionStatus.NEEDS_SELECTION
        }

    fun selectedEntry(id: String, preferredLanguage: String? = null): WatchlistEntry {
        // An id not among these candidates throws rather than saving a different title.
        val candidate = candidates.firstOrNull { it.id == id }
            ?: throw IllegalArgumentException("That title is no longer in these results. Search again before saving.")
        // An explicit language wins over the one from the query.
        return candidate.entry.copy(
            preferredLanguage = WatchlistEntry.cleanLanguage(preferredLanguage ?: query.preferredLanguage)?.let { WatchlistTitleResolver.languageName(it) },
        )
    }
}
