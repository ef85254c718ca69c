/*
 * Sets the shared settings panel flag to true, so composables reading it recompose with the panel
 * shown.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowSettingsPanelAction(
    private val showSettingsPanel: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showSettingsPanel.value = true
    }
}
