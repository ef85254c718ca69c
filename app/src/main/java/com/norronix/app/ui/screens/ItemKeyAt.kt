package com.norronix.app.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's key. The index must be within items.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
