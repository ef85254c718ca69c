/*
 * Holds episode details decoded by kotlinx.serialization; every field defaults to null when
 * absent, and rating and subtitles keep raw JSON of any shape.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class XtreamEpisodeInfo(
    val plot: String? = null,
    val duration: String? = null,
    val movie_image: String? = null,
    val releasedate: String? = null,
    val rating: JsonElement? = null,
    val subtitles: JsonElement? = null
)
