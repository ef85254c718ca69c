/*
 * Callable that closes the menu and then runs the delete callback.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class DeleteMenuAction(
    private val onDelete: () -> Unit,
    private val showMenu: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The menu is closed before the callback runs.
        showMenu.value = false
        onDelete()
    }
}
