/*
 * Callable that hides the menu by setting its shared flag false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CloseMenuAction(private val showMenu: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showMenu.value = false
    }
}
