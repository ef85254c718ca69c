/*
 * Makes a lazy-list key from an index and the string stored there.
 */
package com.norronix.app.ui.screens

class IndexedItemKey(private val key: (Int, Any) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(itemIndex, items[itemIndex])
}
