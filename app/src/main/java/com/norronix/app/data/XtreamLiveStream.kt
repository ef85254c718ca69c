/*
 * Holds one live stream entry decoded with kotlinx.serialization; every field is nullable and
 * defaults to null when absent.
 */
package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * num, stream_id and category_id stay raw JsonElement, so any JSON value, number or string,
 * decodes.
 */
@Serializable
data class XtreamLiveStream(
    val num: JsonElement? = null,
    val name: String? = null,
    val stream_id: JsonElement? = null,
    val stream_icon: String? = null,
    val category_id: JsonElement? = null,
    val epg_channel_id: String? = null
)
