/*
 * Records one played channel stream with its last-played time and playback position.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization generates a serializer covering all five constructor properties.
 */
@Serializable
data class PlaybackHistoryItem(
    val channelID: String,
    val channelName: String,
    val streamURL: String,
    val lastPlayedAt: Long,
    val positionSeconds: Double
)
