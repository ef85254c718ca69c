/*
 * Each call creates a new observable year state that starts as null.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun selectedYearState(): MutableState<String?> = mutableStateOf(null)
