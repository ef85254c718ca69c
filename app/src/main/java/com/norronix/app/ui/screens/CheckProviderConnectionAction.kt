/*
 * Checks one provider's connection by passing it as a one-element list to the view model's bulk
 * check, with the flag set to true.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class CheckProviderConnectionAction(
    private val viewModel: AkiViewModel,
    private val provider: ProviderEntity,
) : () -> Unit {
    override fun invoke() {
        viewModel.checkAllConnections(listOf(provider), true)
    }
}
