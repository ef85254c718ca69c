package com.norronix.app.ui.screens

private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type. p1 must index into items.
     */
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
