package com.norronix.app.data.entities

/**
 * Equality covers all fields; optional ones default to null when omitted.
 */
data class CachedChannelEntity(
    val id: String,
    val providerID: String,
    val name: String,
    val groupID: String? = null,
    val streamURL: String,
    val logoURL: String? = null,
    val tvgID: String? = null
)
