/*
 * Gives a DisposableEffect a dispose step that does nothing, for effects that need no cleanup.
 */
package com.norronix.app.ui.screens

import androidx.compose.runtime.DisposableEffectResult

class NoOpDisposableEffectResult : DisposableEffectResult {
    override fun dispose() {
    }
}
