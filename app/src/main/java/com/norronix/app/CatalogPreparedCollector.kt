/*
 * Turns the combined catalog, history and provider list into the home screen's continue-watching
 * items and publishes them on the view model. Item building runs on the Default dispatcher. The
 * items, the prepared flag and a startup log entry are then set in that order.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CatalogPreparedCollector(
    private val vm: AkiViewModel
) : suspend (
    Triple<
        Triple<List<Channel>, List<Movie>, List<Series>>?,
        List<PlaybackHistoryEntity>,
        List<ProviderEntity>
    >
) -> Unit {
    override suspend fun invoke(
        preparedInput: Triple<
            Triple<List<Channel>, List<Movie>, List<Series>>?,
            List<PlaybackHistoryEntity>,
            List<ProviderEntity>
        >
    ) {
        // With no catalog the method returns early, leaving homeContinueItems and homePrepared
        // unchanged.
        val catalogData = preparedInput.first ?: return
        val history = preparedInput.second
        val sources = preparedInput.third

        val prepared = withContext(Dispatchers.Default) {
            PreparedContinueItemsBuilder(
                catalog = catalogData,
                history = history,
                vm = vm,
                sources = sources
            ).build()
        }

        vm.homeContinueItems = prepared
        vm.homePrepared = true
        vm.logStartup("home_prepared")
    }
}
