/*
 * Maps an index to a content type by passing that index's string to contentType.
 */
package com.norronix.app.ui.screens

class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<String>) :
    (Int) -> Any? {
    override fun invoke(itemIndex: Int): Any? = contentType(items[itemIndex])
}
