/*
 * Shows the sources summary card as a lazy list item, passing it the provider count, the view
 * model's connection alerts and its checking flag.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class ProvidersOverviewItem(
    private val viewModel: AkiViewModel,
    private val providers: State<List<ProviderEntity>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Reading providers.value inside the composable ties recomposition to changes in that
        // state.
        SourcesOverviewCard(providers.value.size, viewModel.connectionAlerts, viewModel.isCheckingConnections)
    }
}
