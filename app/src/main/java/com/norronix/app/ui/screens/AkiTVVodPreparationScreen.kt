/*
 * Shows a full-screen wait screen while a VOD item is prepared for resuming, and reports how it
 * ends back to the view model. It draws from vodPreparation and watches the player session's
 * playing flag and playback state. Once playback is running and loadedVodContentID is set, it
 * calls finishVodPreparation; on a Failed state it calls failVodPreparation with that message.
 * While error is null it shows a spinner and holds focus on the outer box; when an error is set it
 * shows the message, a Retry button and a Back button, and moves focus to Retry.
 */
package com.norronix.app.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.playback.PlaybackState
import com.norronix.app.ui.components.AkiTVActionButton

@Composable
fun AkiTVVodPreparationScreen(viewModel: AkiViewModel) {
    // With no preparation in progress, nothing is composed.
    val state = viewModel.vodPreparation ?: return
    val playing by viewModel.playerSession.isPlaying.collectAsState()
    val playbackState by viewModel.playerSession.state.collectAsState()
    // The request is a key as well, so a new request re-runs this check even if the player values
    // have not changed; when playing and failed both hold, finishing wins because it is checked
    // first.
    LaunchedEffect(state.request, playing, playbackState) {
        when {
            playing && viewModel.loadedVodContentID != null -> viewModel.finishVodPreparation(state.request)
            // The explicit cast is needed because a delegated property cannot be smart-cast.
            playbackState is PlaybackState.Failed -> viewModel.failVodPreparation(
                state.request,
                (playbackState as PlaybackState.Failed).message,
            )
        }
    }
    val loadingFocus = remember { FocusRequester() }
    val retryFocus = remember { FocusRequester() }
    // Re-running on an error change moves focus to Retry when an error appears and back to the box
    // when it clears.
    LaunchedEffect(state.request, state.error) {
        if (state.error == null) {
            loadingFocus.requestFocus()
        } else {
            retryFocus.requestFocus()
        }
    }
    // Back always cancels the preparation, whether it is still loading or showing an error.
    BackHandler { viewModel.cancelVodPreparation() }
    // The box can take focus only while loading, so once an error shows, focus goes to the Retry
    // button.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF080D18))
            .focusRequester(loadingFocus)
            // While loading, consume every key except Back so focus stays on this screen.
            .onPreviewKeyEvent { (state.error == null) && (it.key != Key.Back) }
            .focusable(enabled = state.error == null),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 640.dp)
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            AsyncImage(
                model = state.artwork,
                contentDescription = null,
                modifier = Modifier.size(width = 160.dp, height = 220.dp),
            )
            Text(
                text = state.title,
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall,
            )
            if (state.error == null) {
                CircularProgressIndicator()
                Text("Resuming…", color = Color.White)
                Text("Press Back to cancel", color = Color.White.copy(alpha = 0.65f))
            } else {
                Text(state.error, color = Color.White)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // Retry carries retryFocus, which the focus effect above requests when an
                    // error is set.
                    AkiTVActionButton("Retry", { viewModel.retryVodPreparation() }, Modifier.focusRequester(retryFocus))
                    AkiTVActionButton("Back", { viewModel.cancelVodPreparation() })
                }
            }
        }
    }
}
