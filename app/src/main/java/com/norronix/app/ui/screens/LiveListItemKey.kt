/*
 * Adapts an item-based key function to the index-based key lambda that lazy lists take; keys must
 * be unique.
 */
package com.norronix.app.ui.screens

/**
 * Turns a list index into the key of the item at that index. The index must be within items, or
 * the lookup throws.
 */
class LiveListItemKey<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
