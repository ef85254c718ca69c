/*
 * Each call creates a new observable provider ID state that starts as null.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun selectedProviderIDState(): MutableState<String?> = mutableStateOf(null)
