/*
 * Flips the shared showErrorDetails flag on each call, so successive calls alternate between
 * showing and hiding.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ToggleErrorDetails(
    private val showErrorDetails: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showErrorDetails.value = !showErrorDetails.value
    }
}
