/*
 * Selects one subtitle track in the player session by the id of the track captured when this
 * callback was built.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiSubtitleTrack

internal class SelectSubtitleTrackAction(
    private val viewModel: AkiViewModel,
    private val track: AkiSubtitleTrack
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectSubtitleTrack(track.id)
    }
}
