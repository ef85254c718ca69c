/*
 * Maps a cast-list index to the content type of its item.
 */
package com.norronix.app.ui.screens

class MovieCastContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
