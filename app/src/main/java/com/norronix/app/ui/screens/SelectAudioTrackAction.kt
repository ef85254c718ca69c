/*
 * Selects one audio track in the player session by the id of the track captured when this callback
 * was built.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiAudioTrack

internal class SelectAudioTrackAction(
    private val viewModel: AkiViewModel,
    private val track: AkiAudioTrack
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.selectAudioTrack(track.id)
    }
}
