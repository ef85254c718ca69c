/*
 * Composable that lists fixed playback speeds as selectable options. Choosing one sends that speed
 * to the view model's player session and then clears the shared flag, so the menu closes.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.norronix.app.AkiViewModel

internal class AkiTVVODPlayerSpeedMenuContent(
    private val playbackSpeed: State<Float>,
    private val viewModel: AkiViewModel,
    private val showSpeedMenu: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The current speed is matched with exact float equality, so a speed not in this list
        // marks no option as selected.
        val speeds = listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f)
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            speeds.forEach { s ->
                OverlayOptionItem("${s}x", playbackSpeed.value == s) {
                    viewModel.playerSession.setPlaybackSpeed(s)
                    // Runs after the speed is set, so each choice closes the menu at once.
                    showSpeedMenu.value = false
                }
            }
        }
    }
}
