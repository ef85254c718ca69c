/*
 * Holds a view model and continue-watching entries, and when invoked from a lazy list item, hands
 * both unchanged to the continue watching section composable.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norronix.app.AkiViewModel

internal class AkiTVHomeContinueItem(
    private val viewModel: AkiViewModel,
    private val continueItems: List<AndroidTVContinueItem>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AndroidTVContinueWatchingSection(
            viewModel = viewModel,
            items = continueItems
        )
    }
}
