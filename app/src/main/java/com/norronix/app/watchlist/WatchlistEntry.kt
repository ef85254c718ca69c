/*
 * Builds watchlist entries for movies and series with IDs derived from SHA-256 hashes, and decides
 * when two entries describe the same work. create checks the kind and title, then hashes the kind
 * plus either a canonical work ID or the normalized title and year, so equal inputs always give
 * the same ID. The from overloads work out a year and a catalog work ID from a provider item
 * before calling create. matches compares kind first, then shared provider items, canonical IDs
 * and aliases.
 */
package com.norronix.app.watchlist

import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale

/**
 * When no aliases are passed, identityAliases holds only the entry's own id; a null
 * canonicalWorkID lets matches skip the canonical check.
 */
data class WatchlistEntry(
    val id: String,
    val title: String,
    val kind: String,
    val year: Int?,
    val posterURL: String?,
    val preferredLanguage: String?,
    val providerItemIDs: List<String>,
    val addedAt: Long,
    val identityAliases: List<String> = listOf(id),
    val canonicalWorkID: String? = null
) {
    // A shared provider item wins; otherwise differing canonical IDs rule out a match before aliases are compared.
    fun matches(other: WatchlistEntry): Boolean = kind == other.kind && (
        providerItemIDs.any { it in other.providerItemIDs } ||
            (canonicalWorkID == null || other.canonicalWorkID == null || canonicalWorkID == other.canonicalWorkID) &&
            (identityAliases + id).any { it in other.identityAliases || it == other.id }
    )

    companion object {
        fun create(
            title: String,
            kind: String,
            year: Int? = null,
            posterURL: String? = null,
            preferredLanguage: String? = null,
            providerItemIDs: List<String> = emptyList(),
            canonicalWorkID: String? = null,
            addedAt: Long = System.currentTimeMillis()
        ): WatchlistEntry {
            require(kind == "movie" || kind == "series")
            // A title made only of a bracketed year or tag fails here: "(2020)" normalizes to an
            // empty string.
            require(title.isNotBlank() && normalizedTitle(title).isNotEmpty())
            val trimmedCanonical = canonicalWorkID?.trim()?.takeIf(String::isNotEmpty)
            // Without a canonical ID, "Dune" from 2021 hashes "catalog|dune|2021"; a null year
            // leaves an empty last field, "catalog|dune|".
            val canonical = if (trimmedCanonical != null) "canonical|$trimmedCanonical" else "catalog|${normalizedTitle(title)}|${year ?: ""}"
            val digest = MessageDigest.getInstance("SHA-256").digest("$kind|$canonical".toByteArray())
            // Provider IDs are deduplicated and sorted, so the order they arrive in does not
            // change data class equality.
            return WatchlistEntry("watchlist-v1|${digest.joinToString("") { "%02x".format(it) }}", title.trim(), kind, year, posterURL, cleanLanguage(preferredLanguage), providerItemIDs.distinct().sorted(), addedAt, canonicalWorkID = canonicalWorkID?.trim()?.takeIf(String::isNotEmpty))
        }

        // Year comes from the year field, then the release date, then a bracketed year in the
        // name (a series has only the last two).
        fun from(movie: Movie) = create(
            movie.name,
            "movie",
            releaseYear(movie.year) ?: releaseYear(movie.releaseDate) ?: titleYear(movie.name),
            movie.posterURL,
            providerItemIDs = listOf(movie.id),
            canonicalWorkID = catalogWorkID(movie.name, "movie", releaseYear(movie.year) ?: releaseYear(movie.releaseDate) ?: titleYear(movie.name), movie.summary, movie.id)
        )

        fun from(series: Series) = create(
            series.name,
            "series",
            releaseYear(series.releaseDate) ?: titleYear(series.name),
            series.coverURL,
            providerItemIDs = listOf(series.id),
            canonicalWorkID = catalogWorkID(series.name, "series", releaseYear(series.releaseDate) ?: titleYear(series.name), series.summary, series.id)
        )

        // Same title, year and summary from different providers give the same description hash;
        // otherwise the provider item ID is hashed, and null comes back when both are missing or
        // empty.
        fun catalogWorkID(title: String, kind: String, year: Int?, summary: String?, providerItemID: String? = null): String? {
            if (!summary.isNullOrEmpty() && normalizedTitle(summary).isNotEmpty()) {
                val input = "$kind|${normalizedTitle(title)}|${year ?: ""}|${normalizedTitle(summary)}"
                val digest = MessageDigest.getInstance("SHA-256").digest(input.toByteArray())
                return "catalog-description-v1:${digest.joinToString("") { "%02x".format(it) }}"
            }
            return providerItemID?.takeIf(String::isNotEmpty)?.let {
                val digest = MessageDigest.getInstance("SHA-256").digest("$kind|$it".toByteArray())
                "catalog-item-v1:${digest.joinToString("") { byte -> "%02x".format(byte) }}"
            }
        }

        fun cleanLanguage(value: String?) = value?.trim()?.takeIf(String::isNotEmpty)
        // Only the first four characters are read, so "2021-03-05" gives 2021; non-numeric values
        // and years outside 1800..2199 give null.
        fun releaseYear(value: String?) = value?.take(4)?.toIntOrNull()?.takeIf { it in 1800..2199 }

        // Only the first bracketed year counts, and bracket styles may mix: "Dune (2021]" gives
        // 2021.
        fun titleYear(title: String): Int? = Regex("""[\(\[]((?:18|19|20|21)\d{2})[\)\]]""").find(title)?.groupValues?.get(1)?.toIntOrNull()

        // "Amélie (2001) [HD]" becomes "amelie": accents are split off and removed, bracketed
        // years and tags become spaces, and other punctuation collapses before trimming.
        fun normalizedTitle(title: String): String = Normalizer.normalize(title, Normalizer.Form.NFD)
            .replace(Regex("\\p{M}+"), "")
            .lowercase(Locale.ROOT)
            .replace(Regex("""[\(\[]\s*(?:(?:18|19|20|21)\d{2}|4k|uhd|fhd|hd|sd|1080p|720p|2160p|english|hindi|french|spanish|arabic|en|hi|fr|es|ar)\s*[\)\]]"""), " ")
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
    }
}
