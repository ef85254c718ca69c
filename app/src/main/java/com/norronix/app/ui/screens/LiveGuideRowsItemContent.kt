/*
 * Draws one live-guide row for a list index: the item is taken as a Channel, its current live
 * program is looked up through the view model, and the row is flagged selected when its id equals
 * the selected channel's id.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.Composable
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.LiveChannelClickTracker

class LiveGuideRowsItemContent(
    private val items: List<Any>,
    private val viewModel: AkiViewModel,
    private val selectedChannel: Channel?,
    private val channelClicks: LiveChannelClickTracker,
    private val onOpenFullscreen: () -> Unit,
) {
    @Composable
    fun invoke(scope: TvLazyListItemScope, index: Int) {
        // Every item in the list must be a Channel, or this cast throws.
        val channel = items[index] as Channel
        val program = currentLiveProgramFor(viewModel, channel)
        val isSelected = channel.id == selectedChannel?.id
        LiveGuideChannelRow(
            viewModel = viewModel,
            channel = channel,
            program = program,
            isSelected = isSelected,
            onClick = ChannelClickAction(channelClicks, channel, viewModel, onOpenFullscreen),
        )
    }
}
