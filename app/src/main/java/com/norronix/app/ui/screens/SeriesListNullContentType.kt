/*
 * Used as the series list's content type, so every series row shares null.
 */
package com.norronix.app.ui.screens

/**
 * Ignores its argument and returns null for every item.
 */
internal object SeriesListNullContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
