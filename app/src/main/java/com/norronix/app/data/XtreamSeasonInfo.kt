package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One entry of get_series_info's seasons list; every field defaults to null.
 */
@Serializable
data class XtreamSeasonInfo(
    val season_number: JsonElement? = null,
    val name: String? = null,
    val cover: String? = null
)
