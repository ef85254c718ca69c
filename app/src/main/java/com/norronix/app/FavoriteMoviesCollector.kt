/*
 * Resolves favorite movie ids against a catalog map on the Default dispatcher, then publishes the
 * resulting list to the view model.
 */
package com.norronix.app

import com.norronix.app.models.Movie
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FavoriteMoviesCollector(
    private val viewModel: AkiViewModel
) {
    suspend operator fun invoke(pair: Pair<Map<String, Movie>, List<String>>) {
        val (catalog, ids) = pair
        val favoriteMovies = withContext(Dispatchers.Default) { FavoriteMoviesLookup(ids, catalog).invoke() }
        viewModel.favoriteMovies = favoriteMovies
        // The flag is raised only once the list is stored.
        viewModel.favoriteMoviesPrepared = true
    }
}
