package com.norronix.app.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * The get_short_epg reply; a reply without listings decodes as empty.
 */
@Serializable
data class XtreamEPGResponse(
    val epg_listings: List<XtreamEPGListing> = emptyList()
)

/**
 * Timestamps are Unix seconds as a number or a string; start and end are UTC dates. Text may be
 * Base64.
 */
@Serializable
data class XtreamEPGListing(
    val title: String? = null,
    val description: String? = null,
    val start: String? = null,
    val end: String? = null,
    val start_timestamp: JsonElement? = null,
    val stop_timestamp: JsonElement? = null
)
