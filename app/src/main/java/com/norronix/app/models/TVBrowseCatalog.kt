/*
 * Validates catalog years and ratings and builds the TV browse indexes from them. TVBrowseCatalog
 * does all its work in property initializers and reports each step's duration through timing.
 * Movies are put newest first once. Movies and series are then grouped by the provider ID that
 * prefixes each item ID, with the null key holding the whole catalog, and each group gets its
 * category tiles, distinct years and valid ratings.
 */
package com.norronix.app.models

import java.util.Calendar

/**
 * Read once when this file's top-level values load, so the upper bound stays at that year plus one
 * for the life of the process.
 */
private val MAX_YEAR = Calendar.getInstance()
    .get(Calendar.YEAR) + 1

fun String?.catalogYear(): String? {
    val text = this?.trim() ?: return null
    // Accept a bare year or a date starting with "yyyy-mm-dd"
    if (text.length != 4 && (text.length < 10 || text[4] != '-' || text[7] != '-')) return null
    val year = text.take(4).toIntOrNull() ?: return null
    if (year !in 1888..MAX_YEAR) return null
    // Dates must name a real day: "2024-02-29" gives "2024", while "2023-02-29" and "2024-13-01"
    // give null; any text after the day is ignored.
    if (text.length != 4) {
        val month = text.substring(5, 7).toIntOrNull() ?: return null
        val day = text.substring(8, 10).toIntOrNull() ?: return null
        if (month !in 1..12) return null
        val leapYear = year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)
        val maximum = when (month) {
            2 -> if (leapYear) 29 else 28
            4, 6, 9, 11 -> 30
            else -> 31
        }
        if (day !in 1..maximum) return null
    }
    return year.toString()
}

fun movieYear(movie: Movie): String? = movie.year.catalogYear() ?: movie.releaseDate.catalogYear(
)

/**
 * Accepts trimmed text of 1 to 32 characters that parses to a finite number in 0 to 10: "7.5"
 * gives 7.5, while "11" and "NaN" give null.
 */
fun catalogRating(value: String?): Double? = value?.trim()?.takeIf { it.length in 1..32 }
    ?.let { runCatching { it.toDouble() }.getOrNull() }?.takeIf {
        it.isFinite() && it in 0.0..10.0
    }

/**
 * Precomputed TV browse indexes for the loaded catalog.
 * Keeps category tiles, year options and ratings tied to one provider.
 */
class TVBrowseCatalog(
    channels: List<Channel> = emptyList(),
    movies: List<Movie> = emptyList(),
    series: List<Series> = emptyList(),
    private val groups: List<ChannelGroup> = emptyList(),
    private val providerIDs: List<String> = emptyList(),
    private val timing: (String, Long) -> Unit = { _, _ -> }
) {
    val live = timed("live") { LiveTVCategoryCatalog(groups, channels) }
    val movieIDs = timed("movieIDs") { movies.associateBy { it.id } }
    val seriesIDs = timed("seriesIDs") { series.associateBy { it.id } }
    val channelIDs = timed("channelIDs") { channels.associateBy { it.id } }
    // Must stay above orderedMovies, whose initializer calls year(); declared later, the cache
    // would still be null at that point.
    private val yearCache = HashMap<String?, String?>()

    private val orderedMovies = timed("movie_order") { movies.newest() }
    // Later map entries win, so every listed provider gets a key, and its list stays empty unless
    // its ID prefixes some movie.
    val moviesByProvider = timed("movies") {
        (mapOf(null as String? to orderedMovies) + providerIDs.associateWith { emptyList<Movie>() } +
            orderedMovies.groupBy { providerID(it.id) }.filterKeys { it != null }).mapValues { (id, items) ->
            TVMovieBrowse(items, timed("movie_categories") {
                vodCategories(providerGroups(id), items.map { it.categoryID }, "vod")
            }, timed("movie_years") {
                // Four-digit strings sort the same as numbers, so the newest year comes first.
                items.mapNotNull { year(it.year) ?: year(it.releaseDate) }.distinct().sortedDescending()
            }, timed("movie_ratings") {
                // Distinct raw strings are kept, so "7.5" and "7.50" both appear, ordered by their
                // parsed value.
                items.mapNotNull { it.rating?.trim() }.distinct()
                    .filter { catalogRating(it) != null }.sortedByDescending(::catalogRating)
            })
        }
    }

    val seriesByProvider = timed("series") {
        (mapOf(null as String? to series) + providerIDs.associateWith { emptyList<Series>() } +
            series.groupBy { providerID(it.id) }.filterKeys { it != null }).mapValues { (id, items) ->
            TVSeriesBrowse(items, vodCategories(providerGroups(id), items.map { it.categoryID }, "series"),
                items.mapNotNull { year(it.releaseDate) }.distinct().sortedDescending())
        }
    }

    // The year cache is only needed while the indexes are being built.
    init {
        // Runs after every property initializer above, and those initializers are the only callers
        // of year().
        yearCache.clear()
    }

    // Runs the work and reports its duration in milliseconds.
    private fun <T> timed(name: String, work: () -> T): T {
        val start = System.nanoTime()
        val result = work()
        // Integer division truncates, so 2.9 ms is reported as 2; nested steps are also counted
        // inside the outer movies timing.
        timing(name, (System.nanoTime() - start) / 1_000_000)
        return result
    }

    // First provider whose ID prefixes the given item ID, or null.
    private fun providerID(id: String) = providerIDs.firstOrNull { id.startsWith(it) }

    private fun providerGroups(id: String?) =
        if (id == null) groups else groups.filter { it.id.startsWith(id) }

    private fun year(value: String?) =
        if (yearCache.containsKey(value)) yearCache[value]
        else value.catalogYear().also { yearCache[value] = it }

    // Keeps the list as is when already ordered newest first, otherwise sorts by year, then name.
    private fun List<Movie>.newest(): List<Movie> {
        var previous = Int.MAX_VALUE
        for (movie in this) {
            val current = (year(movie.year) ?: year(movie.releaseDate))?.toInt() ?: 0
            // One rise, such as 2020 followed by 2021, forces the sort; a movie without a valid
            // year counts as 0 and sorts last.
            if (current > previous) {
                return map {
                    Triple(it, (year(it.year) ?: year(it.releaseDate))?.toInt() ?: 0, it.name.lowercase())
                }.sortedWith(compareByDescending<Triple<Movie, Int, String>> { it.second }.thenBy { it.third })
                    .map { it.first }
            }
            previous = current
        }
        return this
    }
}
