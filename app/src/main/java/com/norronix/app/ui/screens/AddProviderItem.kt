/*
 * Renders the add-provider card as a lazy list item and hands it the callback that opens the add
 * flow.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class AddProviderItem(private val openAdd: () -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        AddProviderCard(openAdd)
    }
}
