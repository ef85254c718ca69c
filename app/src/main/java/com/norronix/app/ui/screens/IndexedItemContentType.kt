package com.norronix.app.ui.screens

/**
 * Every valid index maps to the same null content type.
 */
class IndexedItemContentType(private val items: List<String>) : (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? {
        // The item is still read, so an invalid index fails here.
        items[itemIndex]
        return null
    }
}
