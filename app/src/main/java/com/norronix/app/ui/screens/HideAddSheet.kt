/*
 * Callable that hides the add sheet by setting its shared flag false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideAddSheet(private val showAddSheet: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showAddSheet.value = false
    }
}
