package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

// Item key for the guide rows: the channel id.
internal object ChannelIdSelector : (Channel) -> Any {
    /**
     * Channel ids must be unique, since a lazy list rejects duplicate keys.
     */
    override fun invoke(channel: Channel): Any = channel.id
}
