/*
 * Resolves favorite series ids against a catalog map on the Default dispatcher, then publishes the
 * resulting list to the view model.
 */
package com.norronix.app

import com.norronix.app.models.Series
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class FavoriteSeriesCollector(
    private val viewModel: AkiViewModel
) {
    suspend operator fun invoke(pair: Pair<Map<String, Series>, List<String>>) {
        val (catalog, ids) = pair
        val favoriteSeries = withContext(Dispatchers.Default) { FavoriteSeriesLookup(ids, catalog).invoke() }
        viewModel.favoriteSeries = favoriteSeries
        // The flag is raised only once the list is stored.
        viewModel.favoriteSeriesPrepared = true
    }
}
