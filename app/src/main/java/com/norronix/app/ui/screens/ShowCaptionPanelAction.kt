/*
 * Sets the shared caption panel flag to true, so composables reading it recompose with the panel
 * shown.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowCaptionPanelAction(
    private val showCaptionPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCaptionPanel.value = true
    }
}
