/*
 * Describes a subtitle file loaded from a URL, with optional label, language, MIME type and
 * default flag.
 */
package com.norronix.app.playback

data class AkiExternalSubtitle(
    val url: String,
    val name: String? = null,
    val language: String? = null,
    val mimeType: String? = null,
    val isDefault: Boolean = false
)
