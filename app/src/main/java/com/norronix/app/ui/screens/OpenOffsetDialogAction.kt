/*
 * Shows the offset dialog by setting the shared flag that CloseOffsetDialogAction and
 * EpgOffsetChangeAction clear.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class OpenOffsetDialogAction(
    private val showOffsetDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showOffsetDialog.value = true
    }
}
