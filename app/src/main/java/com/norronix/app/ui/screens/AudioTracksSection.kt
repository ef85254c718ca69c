/*
 * Builds one lazy-list item for choosing an audio track: a dimmed bold heading, an "Auto" row,
 * then one row per track in list order. Each row's highlight comes from comparing the selected-id
 * state with that row's id. A null id stands for Auto. Clicks go to action objects that wrap the
 * view model. Both states are read during composition, so a change to either one redraws the rows.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.playback.AkiAudioTrack

/** List item offering "Auto" plus every available audio track. */
@Composable
internal fun LazyItemScope.AudioTracksSection(
    selectedTrackId: State<String?>,
    viewModel: AkiViewModel,
    tracks: State<List<AkiAudioTrack>>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "AUDIO TRACKS",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // "Auto" is highlighted only while no track id is chosen. Its action wraps only the view
        // model, because no track is involved.
        OverlayOptionItem(
            label = "Auto",
            isSelected = selectedTrackId.value == null,
            onClick = ClearAudioTrackAction(
                viewModel = viewModel,
            ),
        )
        // Each row compares ids with ==, so tracks that share an id would all be highlighted
        // together. An empty list leaves "Auto" as the only choice.
        tracks.value.forEach { track ->
            OverlayOptionItem(
                label = track.name,
                isSelected = selectedTrackId.value == track.id,
                onClick = SelectAudioTrackAction(
                    viewModel = viewModel,
                    track = track,
                ),
            )
        }
    }
}
