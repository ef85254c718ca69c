package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

// Sets the player's playback speed
internal fun PlaybackSpeedSelect(viewModel: AkiViewModel, speed: Float): () -> Unit =
    { viewModel.playerSession.setPlaybackSpeed(speed) }
