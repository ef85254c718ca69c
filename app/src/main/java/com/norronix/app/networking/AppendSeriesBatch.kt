/*
 * Passes the existing series followed by the new batch to the optional callback, and does nothing
 * when the callback is null.
 */
package com.norronix.app.networking

import com.norronix.app.models.Series

suspend fun appendSeriesBatch(
    batch: List<Series>,
    seriesList: List<Series>,
    onBatchUpdate: (suspend (List<Series>) -> Unit)?,
) {
    onBatchUpdate?.invoke(seriesList + batch)
}
