/*
 * Maps a series to "series:" plus its id, so it never equals a movie key.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

internal object SeriesKey : (Series) -> Any {
    override fun invoke(series: Series): Any = "series:${series.id}"
}
