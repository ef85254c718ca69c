/*
 * Turns a per-item content-type function into an index-based one by reading the item from the
 * captured list.
 */
package com.norronix.app.ui.screens

internal class ResultsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
