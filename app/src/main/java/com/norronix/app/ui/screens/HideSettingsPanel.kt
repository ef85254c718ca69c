package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

// Hides the settings panel
internal fun HideSettingsPanel(showSettingsPanel: MutableState<Boolean>): () -> Unit =
    { showSettingsPanel.value = false }
