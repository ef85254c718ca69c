package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

// Selects the given aspect mode
private fun AspectModeSelect(mode: AndroidTVLiveAspectMode, aspectMode: MutableState<AndroidTVLiveAspectMode>): () -> Unit =
    { aspectMode.value = mode }
