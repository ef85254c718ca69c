/*
 * Hides the software keyboard if there is one, then calls onDismiss, in that order.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.platform.SoftwareKeyboardController

internal class HideKeyboardAndDismiss(
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        onDismiss()
    }
}
