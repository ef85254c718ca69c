/*
 * Composable content for the Sources screen that shows either one provider's details or the source
 * management list, chosen by the selection it was built with. The list's click handler is what
 * stores a selection in viewModel.selectedProvider.
 */
package com.norronix.app

import androidx.compose.runtime.Composable

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.screens.AkiTVProviderDetailsView
import com.norronix.app.ui.screens.AkiTVSourceManagementView

/**
 * selected is fixed at construction, so a change of viewModel.selectedProvider shows here only
 * through an instance built with the new value.
 */
internal class SourcesScreenContent(
    private val selected: ProviderEntity?,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke() {
        // A non-null selection shows its details. Backing out clears the selection, which brings
        // back the source list.
        if (selected != null) {
            AkiTVProviderDetailsView(
                viewModel = viewModel,
                provider = selected,
                onBack = { viewModel.selectedProvider = null }
            )
        } else {
            // Backing out of the source list returns to the Landing screen rather than clearing
            // the selection.
            AkiTVSourceManagementView(
                viewModel = viewModel,
                onBack = { viewModel.currentScreen = AkiScreen.Landing },
                onProviderClick = { viewModel.selectedProvider = it }
            )
        }
    }
}
