/*
 * Maps a grid index to its movie and asks the span function for that movie's span, passing the
 * span scope through unchanged.
 */
package com.norronix.app.ui.screens

import androidx.tv.foundation.lazy.grid.TvGridItemSpan
import androidx.tv.foundation.lazy.grid.TvLazyGridItemSpanScope
import com.norronix.app.models.Movie

private class GridItemSpan(
    private val span: (TvLazyGridItemSpanScope, Any?) -> TvGridItemSpan,
    private val items: List<Movie>
) : (TvLazyGridItemSpanScope, Int) -> TvGridItemSpan {
    override operator fun invoke(scope: TvLazyGridItemSpanScope, index: Int) = span.invoke(scope, items[index])
}
