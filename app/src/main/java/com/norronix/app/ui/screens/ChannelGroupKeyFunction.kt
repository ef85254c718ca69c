package com.norronix.app.ui.screens

import com.norronix.app.models.ChannelGroup

// Builds the lazy-list key of a group entry from its index and item
class ChannelGroupKeyFunction(
    private val key: (Int, ChannelGroup) -> Any,
    private val items: List<ChannelGroup>
) : (Int) -> Any {
    /**
     * Throws if index is outside items, so items must match the lazy list's count.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
