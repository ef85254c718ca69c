/*
 * Restores a view's keep-screen-on flag to a saved value when a Compose disposable effect ends.
 */
package com.norronix.app

import android.view.View

import androidx.compose.runtime.DisposableEffectResult

private class KeepScreenOnDisposable(
    private val rootView: View,
    private val previous: Boolean
) : DisposableEffectResult {
    override fun dispose() {
        rootView.keepScreenOn = previous
    }
}
