/*
 * A no-argument callback that clears the view model's provider-add error before opening the edit
 * sheet, so the sheet opens without a leftover message.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class ClearErrorAndShowEditSheet(
    private val viewModel: AkiViewModel,
    private val showEditSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.providerAddError = null
        showEditSheet.value = true
    }
}
