/*
 * Requests the channel's guide data from the view model only while its row is focused.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

internal fun loadEpgIfFocused(isFocused: Boolean, viewModel: AkiViewModel, channel: Channel) {
    if (isFocused) {
        viewModel.loadEPGForChannel(channel)
    }
}
