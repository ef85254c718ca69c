package com.norronix.app.ui.screens

/**
 * File-private; label is the display text for each layout choice.
 */
private enum class AndroidTVSeriesLayoutMode(
    val label: String,
) {
    Grid("Grid"),
    List("List"),
}
