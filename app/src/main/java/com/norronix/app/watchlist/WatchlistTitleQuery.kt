/*
 * Carries the title to look up, with optional year, kind and preferred language.
 */
package com.norronix.app.watchlist

data class WatchlistTitleQuery(
    val title: String,
    val year: Int? = null,
    val kind: String? = null,
    val preferredLanguage: String? = null,
)
