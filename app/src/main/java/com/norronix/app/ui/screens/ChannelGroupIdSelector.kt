package com.norronix.app.ui.screens

import com.norronix.app.models.ChannelGroup

// Item key for the category list: the group id.
internal object ChannelGroupIdSelector : (ChannelGroup) -> Any {
    /**
     * Group ids must be unique, since a lazy list rejects duplicate keys.
     */
    override fun invoke(group: ChannelGroup): Any = group.id
}
