package com.norronix.app.update

/**
 * Holder for one update notice's text, version and link.
 */
internal data class TVUpdateNotice(
    val title: String,
    val message: String,
    val version: String,
    val url: String,
    val required: Boolean,
)
