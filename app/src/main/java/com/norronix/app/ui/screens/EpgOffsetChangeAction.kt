/*
 * Takes the chosen EPG offset and saves it on the view model under the primary provider's id. It
 * then clears the dialog flag, so the dialog hides after the update call returns.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity

internal class EpgOffsetChangeAction(
    private val viewModel: AkiViewModel,
    private val primaryProvider: ProviderEntity,
    private val showOffsetDialog: MutableState<Boolean>
) : (Int) -> Unit {

    override fun invoke(value: Int) {
        viewModel.updateEPGOffset(primaryProvider.id, value)
        showOffsetDialog.value = false
    }
}
