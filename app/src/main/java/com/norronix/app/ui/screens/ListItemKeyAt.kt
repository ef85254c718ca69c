/*
 * Turns an index into the key of items[index]; the index must be in range.
 */
package com.norronix.app.ui.screens

internal class ListItemKeyAt(private val key: Function1<Any?, Any>, private val items: List<Any?>) :
    Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
