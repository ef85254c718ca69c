/*
 * Serializable episode record with season and episode numbers and a stream URL.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * Summary and externalSubtitles have defaults, so decoding accepts input that omits them.
 */
@Serializable
data class Episode(
    val id: String,
    val providerEpisodeID: String,
    val title: String,
    val seasonNumber: Int,
    val episodeNumber: Int,
    val streamURL: String,
    val summary: String? = null,
    val externalSubtitles: List<ExternalSubtitleSource> = emptyList()
)
