package com.norronix.app.ui.screens

/**
 * label is the display text for each sort choice.
 */
internal enum class AndroidTVSeriesSortMode(
    val label: String,
) {
    Title("Title"),
    Category("Category"),
}
