/*
 * Passes the size string fixed at construction to the player session each time the callback runs.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

internal class SetCaptionSizeAction(
    private val viewModel: AkiViewModel,
    private val size: String
) : () -> Unit {
    override fun invoke() {
        viewModel.playerSession.setCaptionSize(size)
    }
}
