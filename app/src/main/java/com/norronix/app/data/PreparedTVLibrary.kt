/*
 * Bundles channels, movies, series and groups with a string-to-string channelOwners map into one
 * value.
 */
package com.norronix.app.data

import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

data class PreparedTVLibrary(
    val channels: List<Channel>,
    val movies: List<Movie>,
    val series: List<Series>,
    val groups: List<ChannelGroup>,
    val channelOwners: Map<String, String>
)
