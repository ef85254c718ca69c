package com.norronix.app.ui.screens

private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Maps an index to its item's key. p1 must index into items.
     */
    override fun invoke(p1: Int): Any = key(items[p1])
}
