package com.norronix.app.ui.components

/**
 * Bundles one card's labels and callbacks; details and remove are optional.
 */
data class AkiTVCardActions(
    val title: String,
    val playLabel: String,
    val play: () -> Unit,
    val details: (() -> Unit)?,
    val isFavorite: Boolean,
    val toggleFavorite: () -> Unit,
    val remove: (() -> Unit)? = null
)
