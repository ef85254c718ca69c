package com.norronix.app.ui.screens

private class ResultsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps a lazy-list index to its result's content type; index must be within items.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
