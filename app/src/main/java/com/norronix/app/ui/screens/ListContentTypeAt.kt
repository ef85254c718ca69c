/*
 * Turns an index into the content type of items[index]; the index must lie within items.
 */
package com.norronix.app.ui.screens

internal class ListContentTypeAt(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
