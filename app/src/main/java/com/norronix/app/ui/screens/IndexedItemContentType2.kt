package com.norronix.app.ui.screens

import kotlin.jvm.functions.Function1

class IndexedItemContentType2(
    private val items: List<Any?>
) : Function1<Int, Any?> {
    // The item is still read, but the content type is always null.
    override fun invoke(index: Int): Any? {
        // The read still bounds-checks, so an invalid index throws.
        items[index]
        return null
    }
}
