/*
 * Sets the shared guide flag to false, so composables reading that state recompose without the
 * guide.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class HideGuideAction(
    private val isGuideVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isGuideVisible.value = false
    }
}
