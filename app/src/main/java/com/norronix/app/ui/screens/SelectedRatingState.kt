/*
 * Each call creates a new observable rating state that starts as null.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun selectedRatingState(): MutableState<String?> = mutableStateOf(null)
