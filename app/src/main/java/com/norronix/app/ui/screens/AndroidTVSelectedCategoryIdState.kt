/*
 * Each call of this factory creates a new nullable category-id state, starting at null.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal val AndroidTVSelectedCategoryIdState: () -> MutableState<String?> = { mutableStateOf<String?>(null) }
