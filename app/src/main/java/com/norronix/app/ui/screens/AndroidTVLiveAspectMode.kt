package com.norronix.app.ui.screens

import androidx.media3.ui.AspectRatioFrameLayout

/**
 * title is the shown text. resizeMode is the player view's AspectRatioFrameLayout resize mode.
 */
enum class AndroidTVLiveAspectMode(val title: String, val resizeMode: Int) {
    Fit("Fit", AspectRatioFrameLayout.RESIZE_MODE_FIT),
    Fill("Fill", AspectRatioFrameLayout.RESIZE_MODE_FILL),
    Zoom("Zoom", AspectRatioFrameLayout.RESIZE_MODE_ZOOM);

    // Cycles Fit, Fill, Zoom, then back to Fit; three calls return the starting mode.
    fun next(): AndroidTVLiveAspectMode =
        when (this) {
            Fit -> Fill
            Fill -> Zoom
            Zoom -> Fit
        }
}
