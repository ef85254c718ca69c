/*
 * Builds the player's audio overlay as one scrolling column of three sections. The audio and
 * subtitle sections are delegated to AudioTracksSection and SubtitleTracksSection, each given its
 * selected-id state, the view model and its track list state. The caption size options are drawn
 * here, and each option's click runs SetCaptionSizeAction with that option's label. All inputs are
 * State objects, so the menu redraws when the tracks or the selections change.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiAudioTrack
import com.norronix.app.playback.AkiSubtitleTrack

/** LazyColumn body: audio tracks, subtitle tracks, caption size. */
internal class AkiTVVODPlayerAudioMenuContent(
    private val selectedAudioTrackID: State<String?>,
    private val viewModel: AkiViewModel,
    private val audioTracks: State<List<AkiAudioTrack>>,
    private val selectedSubtitleTrackID: State<String?>,
    private val subtitleTracks: State<List<AkiSubtitleTrack>>,
    private val selectedCaptionSize: State<String>,
) {
    /**
     * Each section is one item, so the 24dp spacing separates the audio, subtitle and caption
     * groups, not individual rows.
     */
    @Composable
    operator fun invoke() {
        // fillMaxSize lets the column scroll within the whole overlay, and the 16dp padding keeps
        // the first and last sections off its edges.
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(24.dp)
        ) {
            item {
                // The State objects themselves are passed, not their values, so each section reads
                // the value inside its own scope.
                AudioTracksSection(selectedAudioTrackID, viewModel, audioTracks)
            }

            item {
                SubtitleTracksSection(selectedSubtitleTrackID, viewModel, subtitleTracks)
            }

            item {
                Column {
                    Text("CAPTION SIZE", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // Puts 12dp between the heading and the first size option.
                    Spacer(Modifier.height(12.dp))
                    // Each label is also the caption size name set on the session and compared with
                    // selectedCaptionSize, so renaming a label stops it matching a stored value.
                    listOf("Small", "Medium", "Large", "Extra Large").forEach {
                        // A row is highlighted only when the state holds exactly that string. Any
                        // other value highlights none.
                        OverlayOptionItem(it, selectedCaptionSize.value == it, onClick = SetCaptionSizeAction(viewModel, it))
                    }
                }
            }
        }
    }
}
