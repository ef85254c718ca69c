/*
 * A click action that writes its fixed category into the shared selected-category state, so
 * Compose readers of that state recompose.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectCategoryAction(
    private val category: String,
    private val selectedCategory: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        selectedCategory.value = category
    }
}
