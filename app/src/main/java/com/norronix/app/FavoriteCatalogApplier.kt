/*
 * Resolves favorite IDs into channels on the Default dispatcher, then publishes the list on the
 * view model.
 */
package com.norronix.app

import com.norronix.app.models.Channel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun AkiViewModel.applyFavoriteCatalogs(
    favoriteCatalog: Pair<Map<String, Channel>, List<String>>
) {
    val (catalog, ids) = favoriteCatalog
    val prepared = withContext(Dispatchers.Default) {
        resolveFavoriteChannels(ids, catalog)
    }
    // The flag is set after the list, so it is raised only once the resolved favorites are in
    // place.
    favoriteChannels = prepared
    favoriteChannelsPrepared = true
}
