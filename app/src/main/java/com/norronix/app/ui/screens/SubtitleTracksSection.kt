/*
 * Builds one lazy-list item for choosing a caption track: a dimmed bold heading, an "Off" row,
 * then either a hint or one row per track. A null selected id means captions are off, so "Off" is
 * highlighted in that case. Every other row is highlighted when its id equals the selected id.
 * Clicks go to action objects built from the view model, plus the track for the track rows.
 * Reading both states during composition means a change in the track list or the selection redraws
 * this item.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.norronix.app.playback.AkiSubtitleTrack

/** List item offering "Off" plus every detected caption track, or a hint when none exist. */
@Composable
internal fun LazyItemScope.SubtitleTracksSection(
    selectedTrackId: State<String?>,
    viewModel: AkiViewModel,
    tracks: State<List<AkiSubtitleTrack>>,
) {
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = "CAPTION TRACKS",
            color = Color.White.copy(alpha = 0.5f),
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(modifier = Modifier.height(12.dp))
        // "Off" is always shown, even when no tracks exist, so turning captions off stays
        // possible.
        OverlayOptionItem(
            label = "Off",
            isSelected = selectedTrackId.value == null,
            onClick = ClearSubtitleTrackAction(
                viewModel = viewModel,
            ),
        )
        // An empty list shows explanatory text instead of leaving "Off" alone without context.
        // Unlike the audio section, which shows no hint, this section labels the empty case.
        if (tracks.value.isEmpty()) {
            Text(
                text = "No caption tracks were detected for this video.",
                modifier = Modifier.padding(
                    top = 8.dp,
                ),
                color = Color.White.copy(alpha = 0.42f),
                fontSize = 12.sp,
                lineHeight = 14.sp,
            )
        } else {
            // Rows keep the list's order. Tracks sharing an id would be highlighted together
            // because the comparison uses ==.
            tracks.value.forEach { track ->
                OverlayOptionItem(
                    label = track.name,
                    isSelected = selectedTrackId.value == track.id,
                    onClick = SelectSubtitleTrackAction(
                        viewModel = viewModel,
                        track = track,
                    ),
                )
            }
        }
    }
}
