/*
 * Builds continue-watching items from a catalog and playback history by unpacking the catalog
 * Triple into its channel, movie and series lists for buildAndroidTVContinueItems. History ids are
 * mapped through a LocalHistoryIdResolver built from the same view model and provider list.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.ui.screens.AndroidTVContinueItem
import com.norronix.app.ui.screens.buildAndroidTVContinueItems

class PreparedContinueItemsBuilder(
    private val catalog: Triple<List<Channel>, List<Movie>, List<Series>>,
    private val history: List<PlaybackHistoryEntity>,
    private val vm: AkiViewModel,
    private val sources: List<ProviderEntity>
) {
    fun build(): List<AndroidTVContinueItem> {
        return buildAndroidTVContinueItems(
            catalog.first,
            catalog.second,
            catalog.third,
            history,
            LocalHistoryIdResolver(
                vm = vm,
                sources = sources
            )
        )
    }
}
