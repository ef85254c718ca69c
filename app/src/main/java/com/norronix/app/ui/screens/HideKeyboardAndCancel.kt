/*
 * Action that hides the software keyboard when a controller exists and then calls onDismiss; a
 * null controller skips only the hide.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAndCancel(
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        // Same steps: hide the keyboard if present, then dismiss.
        keyboard?.hide()
        onDismiss()
    }
}
