/*
 * Maps a grid index to its movie, then returns that movie's content type.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Movie

internal class GridContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Movie>
) : (Int) -> Any? {
    override operator fun invoke(index: Int) = contentType(items[index])
}
