/*
 * Hides the soft keyboard, then focuses the submit control if the form was valid, otherwise the
 * cancel control.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.SoftwareKeyboardController

internal class AddProviderFinishEditing(
    private val keyboard: SoftwareKeyboardController?,
    private val valid: Boolean,
    private val submitFocus: FocusRequester,
    private val cancelFocus: FocusRequester,
) : () -> Unit {
    override fun invoke() {
        keyboard?.hide()
        // Validity is fixed when the instance is created, so a new instance is needed once it
        // changes.
        if (valid) submitFocus.requestFocus() else cancelFocus.requestFocus()
    }
}
