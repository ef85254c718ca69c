/*
 * Turns a program-guide entry into a click action that finds the entry's channel, selects it,
 * picks its group and switches to the live player.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.models.ProgramEntry

internal class OpenProgramChannel(
    private val viewModel: AkiViewModel,
    private val program: ProgramEntry,
) : () -> Unit {
    override fun invoke() {
        // Does nothing if no loaded channel has the program's channel id.
        viewModel.channels.firstOrNull { it.id == program.channelID }?.let { channel ->
            viewModel.selectChannel(channel)
            // The browse catalog's live category is used first, and the channel's own group only
            // when that lookup is null.
            viewModel.selectedGroupID = viewModel.browseCatalog.live.categoryFor(channel.id)
                ?: channel.groupID
            viewModel.currentScreen = AkiScreen.LivePlayer
        }
    }
}
