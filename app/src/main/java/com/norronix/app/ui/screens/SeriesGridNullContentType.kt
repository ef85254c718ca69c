package com.norronix.app.ui.screens

/**
 * Ignores its argument and returns null for every item.
 */
internal object SeriesGridNullContentType : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
