package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToEpisodesSection(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val episodesSectionIndex: Int,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // Runs in the given scope, so the scroll is cancelled when that scope is cancelled.
        coroutineScope.launch(block = ScrollToEpisodeBlock(listState, episodesSectionIndex, index))
    }
}
