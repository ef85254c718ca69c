/*
 * Maps a list index to its movie and returns the key function's string for it.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Movie

internal class ListItemKey(private val key: (Movie) -> String, private val items: List<Movie>) : (Int) -> String {
    override operator fun invoke(index: Int) = key(items[index])
}
