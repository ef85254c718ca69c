/*
 * Holds a view model and a category list, and when invoked inside a lazy list item, passes both
 * unchanged to the empty category section composable.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norronix.app.AkiViewModel

internal class AkiTVEmptyHomeCategoriesItem(
    private val viewModel: AkiViewModel,
    private val categories: List<AndroidTVHomeCategory>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AndroidTVEmptyCategorySection(
            viewModel = viewModel,
            categories = categories
        )
    }
}
