/*
 * Maps an index to a key computed from the string at it.
 */
package com.norronix.app.ui.screens

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<String>) :
    (Int) -> Any {
    override fun invoke(itemIndex: Int): Any = key(items[itemIndex])
}
