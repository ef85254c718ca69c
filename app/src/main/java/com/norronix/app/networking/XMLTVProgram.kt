/*
 * Holds one programme parsed from an XMLTV feed, keyed by the feed's own channel id rather than a
 * playlist channel.
 */
package com.norronix.app.networking

import java.util.Date

data class XMLTVProgram(
    val channelID: String,
    val title: String,
    val subtitle: String?,
    val description: String?,
    val categories: List<String>,
    val episodeNumber: String?,
    val rating: String?,
    val iconURL: String?,
    val isNew: Boolean,
    val startDate: Date,
    val endDate: Date
)
