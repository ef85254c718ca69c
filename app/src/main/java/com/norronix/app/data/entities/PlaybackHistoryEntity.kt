package com.norronix.app.data.entities

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A playback history entry with the last played position.
 *
 * @property contentType Which section the item belongs to; defaults to "channel".
 * @property parentID Optional parent identifier.
 */
@Entity(tableName = "playback_history")
data class PlaybackHistoryEntity(
    @PrimaryKey val channelID: String,
    val channelName: String,
    val streamURL: String,
    val thumbnailURL: String? = null,
    val lastPlayedAt: Long,
    val positionSeconds: Double,
    val parentID: String? = null,
    val contentType: String = "channel"
)
