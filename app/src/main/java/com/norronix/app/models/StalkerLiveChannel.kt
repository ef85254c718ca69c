/*
 * Serializable live channel record: id and name are required, and missing optional fields decode
 * as null.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class StalkerLiveChannel(
    val id: String,
    val name: String,
    val categoryID: String? = null,
    val logoURL: String? = null,
    val epgChannelID: String? = null,
    val playbackCommand: String? = null
)
