package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel

/**
 * Renders the row at index through ResultRow, passing a SelectResultChannelAction built for that same
 * channel.
 */
internal class ChannelRowItem(
    private val items: List<Channel>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or the list read throws IndexOutOfBoundsException.
        val item: Channel = items[index]
        ResultRow(item, SelectResultChannelAction(viewModel, item), viewModel)
    }
}
