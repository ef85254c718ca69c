/*
 * Does the same for series: each new series list from the paginated fetch is stored and published
 * together with the movies currentMovies holds. This happens while holding progressMutex, so a
 * movie update cannot slip in between the store and the publish.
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

internal suspend fun fetchSeriesJob(
    service: StalkerPortalService,
    serverUrl: String,
    creds: StalkerDeviceCredentials,
    token: String,
    providerID: String,
    categories: List<ChannelGroup>,
    progressMutex: Mutex,
    currentList: Ref.ObjectRef<List<Series>>,
    allGroups: List<ChannelGroup>,
    channels: List<Channel>,
    movieGroups: List<ChannelGroup>,
    currentMovies: Ref.ObjectRef<List<Movie>>,
    publish: suspend (CatalogSnapshot) -> Unit
): List<Series> {
    return service.fetchPaginatedSeries(serverUrl, creds.macAddress, token, providerID, categories) { nextList ->
        progressMutex.withLock {
            currentList.element = nextList
            // Series groups and list go after the movie pair, the same argument order the movie
            // job uses when it passes its series arguments.
            publishProgress(publish, allGroups, channels, movieGroups, currentMovies, categories, currentList)
        }
    }
}
