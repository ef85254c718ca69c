/*
 * Hides the offset dialog by clearing the shared flag that OpenOffsetDialogAction sets to true.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseOffsetDialogAction(
    private val showOffsetDialog: MutableState<Boolean>
) : () -> Unit {

    override fun invoke() {
        showOffsetDialog.value = false
    }
}
