package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * Suspends until the animation ends, leaving that index as the first visible item.
 */
private suspend fun scrollToEpisodesSection(
    listState: LazyListState,
    episodesSectionIndex: Int,
) {
    listState.animateScrollToItem(episodesSectionIndex)
}
