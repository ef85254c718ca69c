/*
 * Serializable channel record: id, name and streamURL are required; the other fields default to
 * null, and isLive defaults to true.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class Channel(
    val id: String,
    val name: String,
    val groupID: String? = null,
    val streamURL: String,
    val logoURL: String? = null,
    val tvgID: String? = null,
    val isLive: Boolean = true
)
