/*
 * Callable that hides the library menu by setting its shared visibility state to false.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class AkiTVVODPlayerCloseLibraryMenu(
    private val showLibraryMenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLibraryMenu.value = false
    }
}
