/*
 * Maps a movie to "movie:" plus its id, so it never equals a channel key.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Movie

internal object MovieKey : (Movie) -> Any {
    override fun invoke(movie: Movie): Any = "movie:${movie.id}"
}
