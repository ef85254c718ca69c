/*
 * Maps ids to movies in id order, dropping ids the catalog lacks.
 */
package com.norronix.app

import com.norronix.app.models.Movie

internal class FavoriteMoviesLookup(
    private val ids: List<String>,
    private val catalog: Map<String, Movie>
) {
    suspend operator fun invoke() = ids.mapNotNull { catalog[it] }
}
