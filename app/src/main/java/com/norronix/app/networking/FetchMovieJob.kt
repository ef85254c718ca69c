/*
 * Fetches movies page by page from the Stalker portal and republishes a catalog snapshot as each
 * new list arrives. The snapshot pairs these movies with whatever series currentSeries holds. Both
 * lists therefore live in shared references, and every store-and-publish step runs under
 * progressMutex.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.models.StalkerDeviceCredentials
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal suspend fun fetchMovieJob(
    service: StalkerPortalService,
    serverUrl: String,
    creds: StalkerDeviceCredentials,
    token: String,
    providerID: String,
    categories: List<ChannelGroup>,
    progressMutex: Mutex,
    currentList: Ref.ObjectRef<List<Movie>>,
    allGroups: List<ChannelGroup>,
    channels: List<Channel>,
    seriesGroups: List<ChannelGroup>,
    currentSeries: Ref.ObjectRef<List<Series>>,
    publish: suspend (CatalogSnapshot) -> Unit
): List<Movie> {
    return service.fetchPaginatedMovies(serverUrl, creds.macAddress, token, providerID, categories) { nextList ->
        progressMutex.withLock {
            // Stored before publishing because publishProgress reads the movie list through this
            // reference, not through nextList.
            currentList.element = nextList
            publishProgress(publish, allGroups, channels, categories, currentList, seriesGroups, currentSeries)
        }
    }
}
