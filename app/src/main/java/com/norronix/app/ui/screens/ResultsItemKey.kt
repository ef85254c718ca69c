package com.norronix.app.ui.screens

private class ResultsItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a lazy-list index to its result's key; index must be within items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
