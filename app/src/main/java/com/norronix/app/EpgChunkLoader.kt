/*
 * Fetches short EPG listings for a batch of channels concurrently on the IO dispatcher, collecting
 * results into a caller-supplied map keyed by channel ID.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ProgramEntry
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

internal suspend fun AkiViewModel.loadEpgChunk(
    scope: CoroutineScope,
    chunk: List<Channel>,
    provider: ProviderEntity,
    categoryUpdates: ConcurrentHashMap<String, List<ProgramEntry>>
) {
    // Every job starts before any await, so the loads overlap, and a failed load rethrows from its
    // await.
    chunk.map { channel ->
        scope.async(Dispatchers.IO) {
            loadShortEpg(channel, provider, categoryUpdates)
        }
    }.forEach { it.await() }
}
