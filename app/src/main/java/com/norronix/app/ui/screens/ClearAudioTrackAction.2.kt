package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

/**
 * Sends null, the id the Auto row shows as selected.
 */
internal class ClearAudioTrackAction(
    private val viewModel: AkiViewModel,
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectAudioTrack(null)
    }
}
