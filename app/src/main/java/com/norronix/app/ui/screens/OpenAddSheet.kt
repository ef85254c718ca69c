/*
 * Callable that opens the add sheet.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class OpenAddSheet(
    private val viewModel: AkiViewModel,
    private val showAddSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Clears any earlier add error first, so the sheet does not open with a stale message.
        viewModel.providerAddError = null
        showAddSheet.value = true
    }
}
