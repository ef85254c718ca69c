/*
 * Maps a channel to a key string: "channel:" followed by its id.
 */
package com.norronix.app.ui.screens

import com.norronix.app.models.Channel

internal object ChannelKey : (Channel) -> Any {
    override fun invoke(channel: Channel): Any = "channel:${channel.id}"
}
