package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiSubtitleTrack

/**
 * Keeps the whole track, but hands the session only its id.
 */
internal class SelectSubtitleTrackAction(
    private val viewModel: AkiViewModel,
    private val track: AkiSubtitleTrack,
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectSubtitleTrack(track.id)
    }
}
