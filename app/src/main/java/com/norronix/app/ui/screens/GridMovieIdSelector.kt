/*
 * Returns the movie's id string, which key lookups such as GridItemKey can use.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Movie

internal object GridMovieIdSelector : (Movie) -> String {
    override operator fun invoke(movie: Movie): String = movie.id
}
