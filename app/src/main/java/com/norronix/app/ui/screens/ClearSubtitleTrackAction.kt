/*
 * Clears the subtitle track choice by passing null to the player session, wrapped as a no-argument
 * callback for a screen.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

internal class ClearSubtitleTrackAction(
    private val viewModel: AkiViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectSubtitleTrack(null)
    }
}
