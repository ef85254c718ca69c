/*
 * Picks a dark or light Material 3 colour scheme from darkTheme and wraps content in
 * MaterialTheme. Both schemes use the accent as primary and share one secondary colour. Only the
 * dark scheme sets background, surface and their on-colours; the light one keeps Material's
 * defaults for everything else.
 */
package com.norronix.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * The app's Material 3 theme. The screens draw on black with the cyan accent of the TV controls.
 */
@Composable
fun NorroNixTheme(darkTheme: Boolean, content: @Composable () -> Unit) {
    val accent = Color(0xFF00C6FF)
    val colorScheme = if (darkTheme) {
        darkColorScheme(
            primary = accent,
            onPrimary = Color.Black,
            secondary = Color(0xFF007AFF),
            background = Color.Black,
            onBackground = Color.White,
            surface = Color(0xFF102A45),
            onSurface = Color.White,
        )
    } else {
        lightColorScheme(primary = accent, secondary = Color(0xFF007AFF))
    }
    MaterialTheme(colorScheme = colorScheme, content = content)
}
