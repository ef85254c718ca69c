package com.norronix.app.update

/**
 * File-private holder for one update notice's text, version and link.
 */
private data class TVUpdateNotice(
    val title: String,
    val message: String,
    val version: String,
    val url: String,
    val required: Boolean,
)
