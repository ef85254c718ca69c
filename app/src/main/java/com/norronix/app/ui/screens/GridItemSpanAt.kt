/*
 * Turns a grid index into a span by passing the same scope and the item at that index to span, so
 * span rules are written per item rather than per position.
 */
package com.norronix.app.ui.screens

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope

internal class GridItemSpanAt(
    private val span: Function2<TvLazyGridItemSpanScope, Any?, TvGridItemSpan>,
    private val items: List<Any?>
) : Function2<TvLazyGridItemSpanScope, Int, TvGridItemSpan> {
    override fun invoke(scope: TvLazyGridItemSpanScope, index: Int): TvGridItemSpan {
        // An index outside items throws here.
        return span.invoke(scope, items[index])
    }
}
