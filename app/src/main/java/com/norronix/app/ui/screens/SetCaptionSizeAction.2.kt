package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

/**
 * Forwards the size string as given; this class checks no value.
 */
internal class SetCaptionSizeAction(
    private val viewModel: AkiViewModel,
    private val size: String,
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.setCaptionSize(size)
    }
}
