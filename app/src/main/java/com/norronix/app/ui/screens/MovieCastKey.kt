/*
 * Maps a cast-list index to the stable key of its item.
 */
package com.norronix.app.ui.screens

class MovieCastKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
