package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One row of get_series, or the info of get_series_info. Every field defaults to null, so missing
 * keys still decode; JsonElement fields accept a number or a string.
 */
@Serializable
data class XtreamSeries(
    val series_id: JsonElement? = null,
    val name: String? = null,
    val category_id: JsonElement? = null,
    val cover: String? = null,
    val plot: String? = null,
    val cast: String? = null,
    val releaseDate: String? = null,
    val rating: JsonElement? = null
)
