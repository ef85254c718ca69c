package com.norronix.app.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a reply that lacks episodes, info or seasons still decodes.
 */
@Serializable
data class XtreamSeriesInfoResponse( // class representing series information parsed from API
    val episodes: Map<String, List<XtreamEpisode>> = emptyMap(),
    val info: XtreamSeries? = null,
    val seasons: List<XtreamSeasonInfo> = emptyList()
)
