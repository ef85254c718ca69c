/*
 * Draws one category chip in a lazy list and marks it selected when its text equals the value of
 * the shared selectedCategory state, which the click action also receives.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.norronix.app.ui.components.AkiTVBrowseChip

internal class SearchCategoryItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The lazy list supplies index, so it must stay within items.
        val category = items[index]
        // The remembered action is rebuilt only when the state object or the category changes, not
        // on every recomposition.
        AkiTVBrowseChip(
            category,
            selectedCategory.value == category,
            remember(selectedCategory, category) { SelectCategoryAction(category, selectedCategory) },
        )
    }
}
