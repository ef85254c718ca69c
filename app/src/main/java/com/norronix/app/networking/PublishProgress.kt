/*
 * Builds a CatalogSnapshot from the fixed channel and group lists and the two Ref cells, then
 * suspends in publish. The movie and series lists are read from the cells at call time, so each
 * call sends whatever the caller last stored there.
 */
package com.norronix.app.networking

import com.norronix.app.models.CatalogSnapshot
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import kotlin.jvm.internal.Ref

/**
 * Hands the catalog gathered so far, with the current movie and series lists, to publish.
 */
internal suspend fun publishProgress(
    publish: suspend (CatalogSnapshot) -> Unit,
    allGroups: List<ChannelGroup>,
    channels: List<Channel>,
    movieGroups: List<ChannelGroup>,
    currentMovies: Ref.ObjectRef<List<Movie>>,
    seriesGroups: List<ChannelGroup>,
    currentSeries: Ref.ObjectRef<List<Series>>,
) {
    publish(CatalogSnapshot(allGroups, channels, movieGroups, currentMovies.element, seriesGroups, currentSeries.element))
}
