/*
 * Defines the six settings sections. Each one pairs a heading and a one-line description with a
 * Material icon vector, so any section's menu entry can be drawn from the enum constant alone.
 */
package com.norronix.app.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.HealthAndSafety
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Declaration order sets ordinal and values() order, so moving an entry changes any ordering or
 * index built on those.
 */
enum class SettingsPanel(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
) {
    /**
     * Titles and subtitles are fixed English literals rather than string resources, so they are
     * not localized.
     */
    ProviderSources(
        title = "Sources & Providers",
        subtitle = "Manage configured streaming sources",
        icon = Icons.Default.Dns,
    ),
    Playback(
        title = "Playback",
        subtitle = "Subtitle preferences and audio output",
        icon = Icons.Default.PlayArrow,
    ),
    EPG(
        title = "EPG & Guide",
        subtitle = "Browse guide data and adjust provider timing",
        icon = Icons.Default.CalendarToday,
    ),
    Networking(
        title = "Networking",
        subtitle = "Provider reachability and connection checks",
        icon = Icons.Default.Public,
    ),
    Diagnostics(
        title = "Diagnostics",
        subtitle = "Provider check results and cached library counts",
        icon = Icons.Default.HealthAndSafety,
    ),
    App(
        title = "App Settings",
        subtitle = "Application and device information",
        icon = Icons.Default.Settings,
    ),
}
