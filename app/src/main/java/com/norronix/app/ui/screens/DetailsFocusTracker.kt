/*
 * Mirrors focus changes into state: each FocusState callback copies isFocused into the given
 * MutableState.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

internal class DetailsFocusTracker(
    private val detailsFocused: MutableState<Boolean>
) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        detailsFocused.value = focusState.isFocused
    }
}
