/*
 * Starts editing a provider. It clears any earlier add error on the view model, then stores the
 * provider in the shared editing state.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class EditProviderAction(
    private val viewModel: AkiViewModel,
    private val provider: ProviderEntity,
    private val editingProvider: MutableState<ProviderEntity?>,
) : () -> Unit {
    override fun invoke() {
        viewModel.providerAddError = null
        editingProvider.value = provider
    }
}
