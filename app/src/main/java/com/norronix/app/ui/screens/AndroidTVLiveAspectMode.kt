package com.norronix.app.ui.screens

/**
 * label is the shown text. resizeMode carries a raw Int for each mode.
 */
enum class AndroidTVLiveAspectMode(val label: String, val resizeMode: Int) {
    Fit("Fit", 0),
    Fill("Fill", 3),
    Zoom("Zoom", 4)
}
