package com.norronix.app.ui.screens

/**
 * File-private; label is the display text for each sort choice.
 */
internal enum class AndroidTVSeriesSortMode(
    val label: String,
) {
    Title("Title"),
    Category("Category"),
}
