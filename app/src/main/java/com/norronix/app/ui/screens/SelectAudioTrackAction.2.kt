package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiAudioTrack

/**
 * Keeps the whole track, but hands the session only its id.
 */
internal class SelectAudioTrackAction(
    private val viewModel: AkiViewModel,
    private val track: AkiAudioTrack,
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectAudioTrack(track.id)
    }
}
