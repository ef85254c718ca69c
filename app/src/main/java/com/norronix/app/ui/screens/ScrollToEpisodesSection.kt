/*
 * Wraps a list scroll as a plain no-argument callback, with the scope, the list state and two
 * indices all fixed when the object is built.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun scrollToEpisodesSection(
    listState: LazyListState,
    episodesSectionIndex: Int,
) {
    listState.animateScrollToItem(episodesSectionIndex)
}

internal class ScrollToEpisodesSection(
    private val coroutineScope: CoroutineScope,
    private val listState: LazyListState,
    private val episodesSectionIndex: Int,
    private val index: Int,
) : () -> Unit {
    override fun invoke() {
        // launch is needed because invoke cannot suspend; it returns at once while scrollToEpisode
        // runs in coroutineScope.
        coroutineScope.launch { scrollToEpisode(listState, episodesSectionIndex, index) }
    }
}
