package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

// Every channel item shares the same (null) content type.
class ChannelGuideItemContentType(
    private val channels: List<Channel>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This indexing throws for an index outside channels, as the key lookup does.
        channels[index]
        return null
    }

}
