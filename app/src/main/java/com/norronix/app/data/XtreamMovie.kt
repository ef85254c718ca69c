/*
 * Holds one movie entry decoded from JSON, with every field optional and loosely typed values kept
 * as raw JsonElement.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Property names serve as the JSON keys, so renaming one breaks decoding; missing keys become
 * null.
 */
@Serializable
data class XtreamMovie(
    val num: JsonElement? = null,
    val name: String? = null,
    val stream_id: JsonElement? = null,
    val stream_icon: String? = null,
    val category_id: JsonElement? = null,
    val container_extension: String? = null,
    val plot: String? = null,
    val rating: JsonElement? = null,
    val year: JsonElement? = null,
    val subtitles: JsonElement? = null // Legendas
)
