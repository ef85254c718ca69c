/*
 * Each call creates a new observable layout-mode state that starts at Grid.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun layoutModeState(): MutableState<AndroidTVMovieLayoutMode> = mutableStateOf(AndroidTVMovieLayoutMode.Grid)
