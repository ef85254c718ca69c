/*
 * Callable that clears the shared editing-provider state by setting it to null when invoked.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.data.entities.ProviderEntity

internal class ClearEditingProvider(private val editingProvider: MutableState<ProviderEntity?>) :
    () -> Unit {
    override fun invoke() {
        editingProvider.value = null
    }
}
