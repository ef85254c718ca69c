/*
 * Pairs a watchlist entry with its catalog summary and language labels, and fills in a canonical
 * work ID when the entry has none. The companion builders derive all three from a movie or series.
 */
package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/** A watchlist entry paired with its catalog summary and language options. */
class WatchlistCatalogTitle(
    entry: WatchlistEntry,
    val summary: String? = null,
    val languages: List<WatchlistLanguageOption> = emptyList(),
) {
    /**
     * An existing ID is kept as is. Otherwise one is derived from the title, kind, year, summary
     * and the lowest provider item ID.
     */
    val entry: WatchlistEntry =
        if (entry.canonicalWorkID != null) entry else {
            // Sorting makes the choice stable: IDs ["b7","a3"] pass "a3", and an empty list passes
            // null.
            val workID =
                WatchlistEntry.catalogWorkID(
                    title = entry.title, kind = entry.kind, year = entry.year, summary = summary,
                    providerItemID = entry.providerItemIDs.sorted().firstOrNull(),
                )
            // If catalogWorkID returns null, the original entry is kept. Otherwise the entry is
            // rebuilt from its listed fields plus the new ID.
            workID?.let {
                WatchlistEntry.create(
                    title = entry.title, kind = entry.kind, year = entry.year, posterURL = entry.posterURL,
                    preferredLanguage = entry.preferredLanguage, providerItemIDs = entry.providerItemIDs,
                    canonicalWorkID = it, addedAt = entry.addedAt,
                )
            } ?: entry
        }

    companion object {
        fun from(movie: Movie) =
            WatchlistCatalogTitle(
                entry = WatchlistEntry.from(movie),
                summary = movie.summary,
                languages = WatchlistTitleResolver.labelLanguages(movie.name),
            )

        fun from(series: Series) =
            WatchlistCatalogTitle(
                entry = WatchlistEntry.from(series),
                summary = series.summary,
                languages = WatchlistTitleResolver.labelLanguages(series.name),
            )
    }
}
