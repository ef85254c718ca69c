/*
 * A no-argument callback that hides the edit sheet by setting the shared state to false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideEditSheet(
    private val showEditSheet: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showEditSheet.value = false
    }
}
