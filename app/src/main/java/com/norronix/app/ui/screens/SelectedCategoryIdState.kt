/*
 * Each call creates a new observable category ID state that starts as null.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal fun selectedCategoryIDState(): MutableState<String?> = mutableStateOf(null)
