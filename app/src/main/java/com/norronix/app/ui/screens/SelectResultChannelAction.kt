/*
 * Click action for a channel search result: it starts the channel through the view model, records
 * which group to browse, and then switches the current screen to the live player.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal class SelectResultChannelAction(
    private val viewModel: AkiViewModel,
    private val channel: Channel,
) : () -> Unit {
    override fun invoke() {
        viewModel.selectChannel(channel)
        // Prefer the browse category over groupID; both are set before the screen switches to
        // LivePlayer.
        viewModel.selectedGroupID = viewModel.browseCatalog.live.categoryFor(channel.id)
            ?: channel.groupID
        viewModel.currentScreen = AkiScreen.LivePlayer
    }
}
