/*
 * Builds a deduplicated, sorted catalog of titles and matches typed title text against it. The
 * property initializer folds entries that share an id into one candidate, merging provider ids,
 * aliases and language options. Text queries first pass through parse, which peels off a trailing
 * language phrase and a year. The query overload then filters by year and kind before comparing
 * normalized titles, and falls back to word matching when no title is equal.
 */
package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series

/** Resolves free-text movie/series titles to catalog candidates. */
class WatchlistTitleResolver(
    titles: List<WatchlistCatalogTitle>,
) {
    constructor(movies: List<Movie>, series: List<Series>) : this(
        (movies.map { WatchlistCatalogTitle.from(it) } +
            series.map { WatchlistCatalogTitle.from(it) }),
    )

    /**
     * Entries with a blank normalized title or no provider item IDs are dropped before grouping,
     * so they can never be returned as candidates.
     */
    private val catalog = titles
        .filter {
            WatchlistEntry.normalizedTitle(it.entry.title).isNotEmpty() &&
                it.entry.providerItemIDs.isNotEmpty()
        }
        .groupBy { it.entry.id }
        .values
        .map { duplicates ->
            val sorted = duplicates
                .sortedBy { it.summary == null }
            // The boolean sort puts entries with a summary first, since false sorts before true.
            // It is stable, so the base entry is the first one with a summary, or the first
            // overall if none has one.
            val first = sorted.first()
            val title = displayTitle(first.entry.title)
            val ids = duplicates
                .flatMap { it.entry.providerItemIDs }
                .distinct()
                .sorted()
            // The group's shared id is added to every duplicate's aliases, so the merged candidate
            // always lists its own id as an alias.
            val aliases = duplicates
                .flatMap { it.entry.identityAliases + it.entry.id }
                .distinct()
                .sorted()
            WatchlistTitleCandidate(
                entry = first.entry.copy(
                    title = title,
                    providerItemIDs = ids,
                    identityAliases = aliases,
                ),
                summary = sorted.firstNotNullOfOrNull(WatchlistCatalogTitle::summary),
                languages = duplicates
                    .flatMap(WatchlistCatalogTitle::languages)
                    .groupBy { languageName(it.name) }
                    .toSortedMap()
                    .filterKeys { it.isNotEmpty() }
                    .map { (name, options) ->
                        // Any verified option wins over provider labels for the same language.
                        val evidence =
                            if (options.any { it.evidence == WatchlistLanguageEvidence.VERIFIED }) {
                                WatchlistLanguageEvidence.VERIFIED
                            } else {
                                WatchlistLanguageEvidence.PROVIDER_LABEL
                            }
                        WatchlistLanguageOption(name = name, evidence = evidence)
                    },
            )
        }
        .sortedWith(compareBy<WatchlistTitleCandidate> {
            // Sorting by normalized title and then by id keeps the candidate order deterministic
            // when titles normalize alike.
            WatchlistEntry.normalizedTitle(it.entry.title)
        }.thenBy { it.id })

    /**
     * Explicit year and kind arguments override what parse extracted from the text; passing null
     * keeps the parsed value.
     */
    fun resolve(text: String, year: Int? = null, kind: String? = null):
        WatchlistTitleResolution = resolve(parse(text).let {
            it.copy(year = year ?: it.year, kind = kind ?: it.kind)
        })

    fun resolve(query: WatchlistTitleQuery): WatchlistTitleResolution {
        val target = WatchlistEntry.normalizedTitle(query.title)
        val scoped = catalog.filter {
            (query.year == null || it.entry.year == query.year) &&
                (query.kind == null || it.entry.kind == query.kind)
        }
        // A blank normalized query gets no exact matches and also skips the word fallback, so it
        // resolves to no candidates.
        val exact = if (target.isEmpty()) emptyList() else scoped.filter {
            WatchlistEntry.normalizedTitle(it.entry.title) == target
        }
        val matches = if (exact.isEmpty() && target.isNotEmpty()) {
            val words = target.split(" ").filter(String::isNotEmpty)
            scoped.filter { candidate ->
                val titleWords = WatchlistEntry.normalizedTitle(candidate.entry.title)
                    .split(" ")
                    .toSet()
                // Every query word must appear as a whole word of the title, in any order, so a
                // query word that is only part of a title word does not match.
                words.all(titleWords::contains)
            }
        } else exact
        return WatchlistTitleResolution(
            query = query,
            candidates = matches,
            isExactTitleMatch = exact.isNotEmpty(),
        )
    }

    private fun parse(value: String): WatchlistTitleQuery {
        var working = value.trim()
        // Text that already equals a catalog title, with no year detected, is kept whole, so a
        // title ending in a number or in a phrase like 'in English' is not stripped.
        if (WatchlistEntry.titleYear(working) == null &&
            catalog.any {
                WatchlistEntry.normalizedTitle(it.entry.title) ==
                    WatchlistEntry.normalizedTitle(working)
            }
        ) return WatchlistTitleQuery(title = working)
        val languageRegex = Regex(
            "\\s+in\\s+(english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\\s*$",
            RegexOption.IGNORE_CASE,
        )
        // A trailing phrase such as 'Amelie in fr' sets the preferred language to French and is
        // cut from the title.
        val language = languageRegex.find(working)?.let { match ->
            val option = languageName(match.groupValues[1])
            working = working.substring(0, match.range.first).trim()
            option
        }
        // When titleYear finds a year, only bracketed years are blanked out. Otherwise a bare
        // trailing year, as in 'Heat 1995', is split off unless the text already names a catalog
        // title.
        var parsedYear = WatchlistEntry.titleYear(working)
        if (parsedYear != null) {
            working = working.replace(
                Regex("[\\(\\[]((?:18|19|20|21)\\d{2})[\\)\\]]"),
                " ",
            )
        } else if (!catalog.any {
            WatchlistEntry.normalizedTitle(it.entry.title) == WatchlistEntry.normalizedTitle(working)
        })
            Regex("\\s+((?:18|19|20|21)\\d{2})\\s*$").find(working)?.let {
                parsedYear = it.groupValues[1].toInt()
                working = working.substring(0, it.range.first)
            }
        return WatchlistTitleQuery(
            title = working,
            year = parsedYear,
            preferredLanguage = language,
        )
    }

    companion object {
        /**
         * Language codes and names map case-insensitively to a display name; any other value comes
         * back trimmed but otherwise unchanged.
         */
        fun languageName(value: String): String = mapOf(
            "en" to "English",
            "english" to "English",
            "hi" to "Hindi",
            "hindi" to "Hindi",
            "fr" to "French",
            "french" to "French",
            "es" to "Spanish",
            "spanish" to "Spanish",
            "ar" to "Arabic",
            "arabic" to "Arabic",
        )[value.trim().lowercase()] ?: value.trim()

        /**
         * Returns one PROVIDER_LABEL option per bracketed tag, so '[EN] (english)' yields English
         * twice.
         */
        fun labelLanguages(title: String): List<WatchlistLanguageOption> =
            Regex(
                "[\\(\\[]\\s*(english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\\s*[\\)\\]]",
                RegexOption.IGNORE_CASE,
            )
                .findAll(title)
                .map {
                    WatchlistLanguageOption(
                        languageName(it.groupValues[1]),
                        WatchlistLanguageEvidence.PROVIDER_LABEL,
                    )
                }
                .toList()

        /**
         * Strips bracketed year, resolution and language tags, then collapses whitespace, so 'Dune
         * (2021) [4K]' becomes 'Dune'.
         */
        private fun displayTitle(title: String): String = title
            .replace(
                Regex(
                    "[\\(\\[]\\s*(?:(?:18|19|20|21)\\d{2}|4k|uhd|fhd|hd|sd|1080p|720p|2160p|english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\\s*[\\)\\]]",
                    RegexOption.IGNORE_CASE,
                ),
                " ",
            )
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
