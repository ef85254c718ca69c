/*
 * Holds a view model and a category list, and when invoked from a lazy list item, passes both
 * unchanged to the live category section composable.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norronix.app.AkiViewModel

internal class AkiTVHomeLiveItem(
    private val viewModel: AkiViewModel,
    private val categories: List<AndroidTVHomeCategory>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AndroidTVLiveCategorySection(
            viewModel = viewModel,
            categories = categories
        )
    }
}
