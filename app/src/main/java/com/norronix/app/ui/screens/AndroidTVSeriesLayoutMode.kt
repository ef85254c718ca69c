package com.norronix.app.ui.screens

/**
 * label is the display text for each layout choice.
 */
internal enum class AndroidTVSeriesLayoutMode(
    val label: String,
) {
    Grid("Grid"),
    List("List"),
}
