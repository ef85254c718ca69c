/*
 * Adapts an item-based content type function to the index-based form that lazy lists call.
 */
package com.norronix.app.ui.screens

/**
 * Turns a list index into the content type of the item at that index. Null items are passed on to
 * contentType as they are.
 */
class LiveListContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
