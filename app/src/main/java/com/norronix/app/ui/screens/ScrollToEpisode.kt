package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Example: section 3, stack 2 targets item 6, stopping 24px early.
 */
suspend fun scrollToEpisode(
    listState: LazyListState,
    episodesSectionIndex: Int,
    stackIndex: Int
) {
    // Episodes start one item after the section index.
    listState.animateScrollToItem(
        index = episodesSectionIndex + 1 + stackIndex,
        scrollOffset = -24
    )
}
