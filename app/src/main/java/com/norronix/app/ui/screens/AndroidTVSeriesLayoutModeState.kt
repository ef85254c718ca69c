/*
 * Each call creates a new layout-mode Compose state, starting in Grid mode.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val AndroidTVSeriesLayoutModeState: () -> MutableState<AndroidTVSeriesLayoutMode> = { mutableStateOf(AndroidTVSeriesLayoutMode.Grid) }
