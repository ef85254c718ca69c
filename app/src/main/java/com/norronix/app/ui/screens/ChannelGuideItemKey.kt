package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

// Maps a list index to the item key built from the index and its channel.
class ChannelGuideItemKey(
    private val function: (Int, Channel) -> Any,
    private val channels: List<Channel>
) : (Int) -> Any {
    /**
     * Throws for an index outside channels. The key is whatever function returns.
     */
    override fun invoke(index: Int): Any {
        return function(index, channels[index])
    }
}
