/*
 * Clears any earlier license action message on the view model, then sets the unlink flag, so
 * whatever reads that flag starts without a stale message.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import com.norronix.app.AkiViewModel

internal class AccountSummaryUnlinkAction(
    private val viewModel: AkiViewModel,
    private val unlinkState: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        viewModel.licenseActionMessage = null
        unlinkState.value = true
    }
}
