package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

// Maps a list index to the item key built from the index and its channel.
class ChannelGuideItemKey(
    private val key: (Int, Channel) -> Any,
    private val channels: List<Channel>
) : (Int) -> Any {
    /**
     * Throws for an index outside channels. key gets both the index and its channel.
     */
    override fun invoke(index: Int): Any {
        return key(index, channels[index])
    }
}
