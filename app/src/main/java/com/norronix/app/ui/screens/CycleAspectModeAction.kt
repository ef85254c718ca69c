/*
 * Callable that advances a shared aspect-mode state one step per invocation.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.MutableState

internal class CycleAspectModeAction(
    private val aspectMode: MutableState<AndroidTVLiveAspectMode>
) : () -> Unit {
    override fun invoke() {
        // Assigning the value makes Compose recompose any reader of this state.
        aspectMode.value = aspectMode.value.next()
    }
}
