/*
 * Each call creates a new observable sort-mode state that starts at Newest.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun sortModeState(): MutableState<AndroidTVMovieSortMode> = mutableStateOf(AndroidTVMovieSortMode.Newest)
