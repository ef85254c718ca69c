/*
 * Packs a catalog snapshot, the playback history and the provider list into one Triple without
 * changing or filtering any of them, so the three values travel together as a single argument. The
 * class is itself a three-argument suspend function type, and a null catalog passes through as
 * null.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

class CatalogHistorySourcesCombiner :
    suspend (
        Triple<List<Channel>, List<Movie>, List<Series>>?,
        List<PlaybackHistoryEntity>,
        List<ProviderEntity>
    ) -> Triple<
        Triple<List<Channel>, List<Movie>, List<Series>>?,
        List<PlaybackHistoryEntity>,
        List<ProviderEntity>
    > {
    override suspend fun invoke(
        catalog: Triple<List<Channel>, List<Movie>, List<Series>>?,
        history: List<PlaybackHistoryEntity>,
        sources: List<ProviderEntity>
    ): Triple<
        Triple<List<Channel>, List<Movie>, List<Series>>?,
        List<PlaybackHistoryEntity>,
        List<ProviderEntity>
    > {
        return Triple(catalog, history, sources)
    }
}
