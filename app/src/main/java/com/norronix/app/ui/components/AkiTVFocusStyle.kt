/*
 * Holds shared colour constants as plain values. The muted border is white at 18% opacity, so it
 * tints whatever lies beneath it.
 */
package com.norronix.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * The colours of focusable TV controls: the cyan accent, the control surfaces and the muted
 * border.
 */
object AkiTVFocusStyle {
    val cyan = Color(0xFF00C6FF)
    val surface = Color(0xFF102A45)
    val focusedSurface = Color(0xFF1A3D63)
    val mutedBorder = Color.White.copy(alpha = 0.18f)
}
