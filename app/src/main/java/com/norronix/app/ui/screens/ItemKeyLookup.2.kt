package com.norronix.app.ui.screens

private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Looks up the key for the item at index, which must be within items' bounds.
     */
    override fun invoke(index: Int) = key(items[index])
}
