/*
 * When disposed, sets the root view's keepScreenOn back to the saved previous value.
 */
package com.norronix.app.ui.screens

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val rootView: View,
    private val previous: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previous
    }
}
