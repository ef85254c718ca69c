package com.norronix.app.ui.screens

/**
 * title is the shown text. resizeMode carries a raw Int for each mode.
 */
enum class AndroidTVLiveAspectMode(val title: String, val resizeMode: Int) {
    Fit("Fit", 0),
    Fill("Fill", 3),
    Zoom("Zoom", 4);

    // Cycles Fit, Fill, Zoom, then back to Fit; three calls return the starting mode.
    fun next(): AndroidTVLiveAspectMode =
        when (this) {
            Fit -> Fill
            Fill -> Zoom
            Zoom -> Fit
        }
}
