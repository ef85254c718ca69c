package com.norronix.app.ui.screens

import com.norronix.app.models.Movie
import com.norronix.app.models.catalogRating
import com.norronix.app.models.movieYear

/**
 * A null filter imposes no restriction, and a movie must match every filter that is set.
 */
internal fun filterMovies(
    providerFilter: String?,
    categoryFilter: String?,
    yearFilter: String?,
    ratingFilter: String?,
    sortSelection: AndroidTVMovieSortMode,
    catalogue: List<Movie>
): List<Movie> {
    // Nothing to filter and the default order: hand back the catalogue untouched.
    if (providerFilter == null && categoryFilter == null && yearFilter == null && ratingFilter == null && sortSelection == AndroidTVMovieSortMode.Newest) return catalogue
    var result = catalogue.filter { movie ->
        val movieProvider = providerFilter?.let { p ->
            belongsToProvider(movie, p)
        } ?: true
        // Movies without a category are matched against the uncategorized key.
        val category = categoryFilter?.let { c ->
            (movie.categoryID?.takeIf { it.isNotBlank() } ?: "__vod_uncategorized__") == c
        } ?: true
        val year = yearFilter?.let { y ->
            movieYear(movie) == y
        } ?: true
        // Only the movie's rating is trimmed, so the filter value must already be trimmed to
        // match.
        val rating = ratingFilter?.let { r ->
            (movie.rating?.trim() == r)
        } ?: true
        movieProvider && category && year && rating
    }
    result = when (sortSelection) {
        AndroidTVMovieSortMode.Title -> result.sortedWith(compareBy { it.name.lowercase() })
        AndroidTVMovieSortMode.Rating -> result
            .map { movie ->
                val v = catalogRating(movie.rating) ?: -1.0
                // The lowercased name is computed once per movie and breaks ties between equal
                // ratings.
                Triple(movie, v, movie.name.lowercase())
            }
            .sortedWith(
                compareByDescending<Triple<Movie, Double, String>> { it.second }
                    .thenBy { it.third }
            )
            .map { it.first }
        // Newest keeps the catalogue order.
        AndroidTVMovieSortMode.Newest -> result
    }
    return result
}
