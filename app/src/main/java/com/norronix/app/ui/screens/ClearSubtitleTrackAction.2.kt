package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

/**
 * Sends null, the id the Off row shows as selected.
 */
internal class ClearSubtitleTrackAction(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectSubtitleTrack(null)
    }
}
