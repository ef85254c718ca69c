/*
 * Sets the shared caption panel flag to false, so composables reading it recompose with the panel
 * hidden.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideCaptionPanelAction(
    private val showCaptionPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showCaptionPanel.value = false
    }
}
