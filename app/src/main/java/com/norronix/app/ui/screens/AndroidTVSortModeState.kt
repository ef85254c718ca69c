/*
 * Each call creates a new sort-mode Compose state, starting with Title sorting.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val AndroidTVSortModeState: () -> MutableState<AndroidTVSeriesSortMode> = { mutableStateOf(AndroidTVSeriesSortMode.Title) }
