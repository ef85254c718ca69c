/*
 * Holds one episode entry decoded from JSON with kotlinx.serialization, keeping loosely typed
 * values as raw JSON elements.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Every property defaults to null, so missing keys still decode; the JsonElement fields take any
 * JSON shape, such as a string or a number, and leave reading it to callers.
 */
@Serializable
data class XtreamEpisode(
    val id: JsonElement? = null,
    val title: String? = null,
    val container_extension: String? = null,
    val season: JsonElement? = null,
    val episode_num: JsonElement? = null,
    val info: XtreamEpisodeInfo? = null,
    val custom_sid: String? = null,
    val direct_source: String? = null,
    val subtitles: JsonElement? = null
)
