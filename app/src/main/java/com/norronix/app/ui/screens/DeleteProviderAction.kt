/*
 * Requests a provider's deletion by storing it in shared nullable state; this call itself removes
 * nothing.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

import com.norronix.app.data.entities.ProviderEntity

internal class DeleteProviderAction(
    private val provider: ProviderEntity,
    private val deletingProvider: MutableState<ProviderEntity?>,
) : () -> Unit {
    override fun invoke() {
        deletingProvider.value = provider
    }
}
