/*
 * Serializable record describing one external subtitle track; only the URL is required.
 */
package com.norronix.app.models

import kotlinx.serialization.Serializable

@Serializable
data class ExternalSubtitleSource(
    val url: String,
    val name: String? = null,
    val language: String? = null,
    val mimeType: String? = null,
    val isDefault: Boolean = false
)
