/*
 * A function object that maps a series to its id, for use where a (Series) -> String selector is
 * expected.
 */
package com.norronix.app.networking

import com.norronix.app.models.Series

internal object SeriesIdSelector : (Series) -> String {
    override fun invoke(series: Series): String = series.id
}
