/*
 * Sets the shared guide flag to true, so composables reading that state recompose with the guide
 * shown.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class ShowGuideAction(
    private val isGuideVisible: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        isGuideVisible.value = true
    }
}
