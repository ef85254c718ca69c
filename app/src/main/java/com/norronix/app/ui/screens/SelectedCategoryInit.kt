/*
 * Creates a new selected-category state that starts at "All". Each call returns a separate state
 * object.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

internal object SelectedCategoryInit : () -> MutableState<String> {
    override fun invoke(): MutableState<String> = mutableStateOf("All")
}
