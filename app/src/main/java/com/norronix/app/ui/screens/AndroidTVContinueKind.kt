/*
 * Tags a continue row with its source: a channel, a movie, or a series paired with its playback
 * history entry. Because the class is sealed, a when over it can cover all three cases without an
 * else branch.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.Movie
import com.norronix.app.models.Series

sealed class AndroidTVContinueKind {
    data class ChannelItem(val channel: Channel) : AndroidTVContinueKind()
    data class MovieItem(val movie: Movie) : AndroidTVContinueKind()
    data class SeriesItem(val series: Series, val history: PlaybackHistoryEntity) : AndroidTVContinueKind()
}
