/*
 * Reverts a screen's window setup when its DisposableEffect leaves composition: decor fitting,
 * requested orientation and system bars are restored only outside multi-window, and keep-screen-on
 * is always cleared.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

class RestoreWindowDisposableEffectResult(
    private val isInMultiWindow: Boolean,
    private val window: Window,
    private val activity: Activity,
    private val controller: WindowInsetsControllerCompat
) : DisposableEffectResult {
    override fun dispose() {
        // Fullscreen/orientation changes are only undone when they were applied (not in multi-window)
        if (!isInMultiWindow) {
            WindowCompat.setDecorFitsSystemWindows(window, true)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // This sits outside the check, so the screen may turn off again even when multi-window
        // mode skipped the other restores.
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}
