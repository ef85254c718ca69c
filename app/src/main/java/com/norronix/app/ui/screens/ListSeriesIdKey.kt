/*
 * A single stateless instance that returns a series's id as its key.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Series

internal object ListSeriesIdKey : Function1<Series, Any> {
    override fun invoke(series: Series): Any {
        return series.id
    }
}
