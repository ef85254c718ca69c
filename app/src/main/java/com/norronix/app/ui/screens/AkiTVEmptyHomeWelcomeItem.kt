/*
 * Renders the empty-home welcome panel in a lazy list item, passing the view model and whether the
 * provider list is empty.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class AkiTVEmptyHomeWelcomeItem(
    private val viewModel: AkiViewModel,
    private val providers: State<List<ProviderEntity>>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Reading the State's value here makes this item recompose whenever the provider list
        // changes.
        val noProviders = providers.value.isEmpty()
        AndroidTVEmptyWelcomePanel(
            viewModel,
            noProviders
        )
    }
}
