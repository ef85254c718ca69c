/*
 * Describes one scheduled program on a channel as an immutable, serializable record with start and
 * end times as epoch numbers.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization requires only id, channelID, title, startDateEpoch and endDateEpoch;
 * absent optional keys decode to null, false or an empty list.
 */
@Serializable
data class ProgramEntry(
    val id: String,
    val channelID: String,
    val title: String,
    val subtitle: String? = null,
    val summary: String? = null,
    val categories: List<String> = emptyList(),
    val episodeNumber: String? = null,
    val contentRating: String? = null,
    val iconURL: String? = null,
    val isNew: Boolean = false,
    val startDateEpoch: Long,
    val endDateEpoch: Long,
    val cast: String? = null
)
