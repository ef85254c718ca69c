/*
 * Builds a scrolling pane with three option groups: audio tracks, caption tracks and caption size.
 * Each option is an OverlayOptionItem whose highlight comes from comparing a passed-in selected ID
 * or size label, and whose click lambda comes from an action helper bound to the view model. The
 * pane keeps no state of its own, so a new choice shows only when the caller recomposes it with
 * updated selection parameters.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiAudioTrack
import com.norronix.app.playback.AkiSubtitleTrack

@Composable
internal fun AudioCaptionSettingsContent(
    viewModel: AkiViewModel,
    audioTracks: List<AkiAudioTrack>,
    selectedAudioTrackID: String?,
    subtitleTracks: List<AkiSubtitleTrack>,
    selectedSubtitleTrackID: String?,
    selectedCaptionSize: String
) {
    // verticalScroll comes before padding, so the 16dp inset scrolls with the content, and the
    // 22dp spacing separates the three groups.
    Column(
        modifier = Modifier
            .verticalScroll(
                // Enable scrolling for the whole pane content
                rememberScrollState()
            )
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(
                "AUDIO TRACKS",
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // A null audio ID marks "Auto" as chosen, and picking it clears the audio override.
            OverlayOptionItem(
                "Auto",
                selectedAudioTrackID == null,
                onClick = ClearAudioTrackAction(viewModel)
            )
            // Highlighting is a plain ID equality check in list order, so tracks sharing an id
            // would all appear selected.
            audioTracks.forEach { track ->
                OverlayOptionItem(
                    track.name,
                    selectedAudioTrackID == track.id,
                    onClick = SelectAudioTrackAction(viewModel = viewModel, track = track)
                )
            }
        }

        // ... Caption Tracks Column ...
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                "CAPTION TRACKS",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            // The caption groups use Arrangement.Top, so this spacer is the only gap: 12dp under
            // the header and none between option rows.
            Spacer(modifier = Modifier.height(12.dp))
            // A null subtitle ID means no caption track is chosen, and this row appears even when
            // the list is empty, so captions can always be cleared.
            OverlayOptionItem(
                "Off",
                selectedSubtitleTrackID == null,
                onClick = ClearSubtitleTrackAction(viewModel)
            )
            // When the list is empty, a note takes the place of the track rows.
            if (subtitleTracks.isEmpty()) {
                Text(
                    "No caption tracks were detected for this stream.",
                    color = Color.White.copy(alpha = 0.42f),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    modifier = Modifier.padding(top = 8.dp)
                )
            } else {
                subtitleTracks.forEach { track ->
                    OverlayOptionItem(
                        track.name,
                        selectedSubtitleTrackID == track.id,
                        onClick = SelectSubtitleTrackAction(viewModel = viewModel, track = track)
                    )
                }
            }
        }

        // ... Caption Size Column ...
        Column(verticalArrangement = Arrangement.Top) {
            Text(
                "CAPTION SIZE",
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(12.dp))
            // Selection needs an exact string match, so a stored size such as "medium" or "XL"
            // highlights none of these four rows, and the same label text goes to
            // SetCaptionSizeAction.
            listOf("Small", "Medium", "Large", "Extra Large").forEach { size ->
                OverlayOptionItem(
                    size,
                    selectedCaptionSize == size,
                    onClick = SetCaptionSizeAction(viewModel, size)
                )
            }
        }
    }
}
