/*
 * Passes the existing movies followed by the new batch to the optional callback, and does nothing
 * when the callback is null.
 */
package com.norronix.app.networking

import com.norronix.app.models.Movie

suspend fun appendMovieBatch(
    batch: List<Movie>,
    movies: List<Movie>,
    onBatchUpdate: (suspend (List<Movie>) -> Unit)?,
) {
    onBatchUpdate?.invoke(movies + batch)
}
