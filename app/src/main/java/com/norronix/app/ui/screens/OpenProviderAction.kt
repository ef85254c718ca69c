/*
 * Binds a provider to the click handler, giving a no-argument action that forwards that provider.
 */
package com.norronix.app.ui.screens

import com.norronix.app.data.entities.ProviderEntity

internal class OpenProviderAction(
    private val onProviderClick: (ProviderEntity) -> Unit,
    private val provider: ProviderEntity,
) : () -> Unit {
    override fun invoke() = onProviderClick(provider)
}
