package com.norronix.app.ui.screens

import com.norronix.app.models.ChannelGroup

// Content type of a group entry; all entries share the default type
class ChannelGroupContentType(
    private val items: List<ChannelGroup>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
