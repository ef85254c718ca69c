package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/**
 * For example, first visible index 5 scrolls to 2, while index 1 scrolls to 0.
 */
private suspend fun scrollBackFromFirstVisible(listState: LazyListState) {
    val firstVisibleIndex = listState.firstVisibleItemIndex
    // Move back three items, never past the start of the list.
    val targetIndex = (firstVisibleIndex - 3).coerceAtLeast(0)
    listState.animateScrollToItem(targetIndex)
}
