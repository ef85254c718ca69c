package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CycleAspectModeAction(
    private val aspectMode: MutableState<AndroidTVLiveAspectMode>
) : () -> Unit {
    override fun invoke() {
        // Cycles Fit, Fill, Zoom, then back to Fit; three calls return the starting mode.
        aspectMode.value =
            when (aspectMode.value) {
                AndroidTVLiveAspectMode.Fit -> AndroidTVLiveAspectMode.Fill
                AndroidTVLiveAspectMode.Fill -> AndroidTVLiveAspectMode.Zoom
                AndroidTVLiveAspectMode.Zoom -> AndroidTVLiveAspectMode.Fit
            }
    }
}
