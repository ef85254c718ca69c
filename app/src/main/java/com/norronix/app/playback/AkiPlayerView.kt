/*
 * Shows a Media3 PlayerView inside Compose for an AkiPlayerSession and draws status UI over it
 * according to the session's playback state. The main composable collects the state, isPlaying and
 * captionSizeFraction flows. A delayed flag keeps short stalls from flashing a buffering spinner.
 * A Failed state shows a modal failure dialog when onExit is supplied, and an inline overlay
 * otherwise. Both paths retry through the session's retryCurrent.
 */
package com.norronix.app.playback

import android.view.LayoutInflater
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.util.UnstableApi
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.norronix.app.R
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVProviderModal
import kotlinx.coroutines.delay

@OptIn(UnstableApi::class)
@Composable
fun AkiPlayerView(
    playerSession: AkiPlayerSession,
    modifier: Modifier = Modifier,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT,
    onExit: (() -> Unit)? = null
) {
    val state by playerSession.state.collectAsState()
    val isPlaying by playerSession.isPlaying.collectAsState()
    // Keyed on playerSession, so switching to another session starts with the spinner hidden
    // instead of carrying over the old flag.
    var showBufferingOverlay by remember(playerSession) { mutableStateOf(false) }
    // The effect restarts on every change of state or isPlaying and cancels any pending delay. If
    // Buffering starts at 0 ms and playback resumes at 300 ms, the delay is cancelled and the
    // spinner never appears. If the stall lasts past 500 ms, it does appear.
    LaunchedEffect(state, isPlaying) {
        // Reset first so a true left from an earlier stall cannot linger into a new state before
        // its own delay has run.
        showBufferingOverlay = false
        if (!isPlaying &&
            (state is PlaybackState.Buffering ||
                state is PlaybackState.SignalLost ||
                state is PlaybackState.Reconnecting)
        ) {
            // Wait briefly before showing the buffering spinner
            delay(500)
            showBufferingOverlay = true
        }
    }
    // Read here so both the factory and update blocks capture it, and a new value reaches the
    // subtitle view on recomposition.
    val captionSizeFraction by playerSession.captionSizeFraction.collectAsState()

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // The factory builds and configures the view once. The update block runs on recompositions
        // and reapplies the values that can change afterwards: player, resize mode and caption
        // size.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                val view = LayoutInflater.from(ctx)
                    .inflate(R.layout.aki_player_view, null) as PlayerView

                view.isFocusable = false
                view.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS)
                view.keepScreenOn = true
                view.setKeepContentOnPlayerReset(true)
                view.resizeMode = resizeMode
                view.player = playerSession.player
                view.subtitleView?.apply {
                    // Ignoring sizes embedded in the cues makes the fractional size below the only
                    // size rule, so the user setting applies to every caption.
                    setApplyEmbeddedFontSizes(false)
                    setFractionalTextSize(captionSizeFraction)
                }
                view
            },
            onRelease = { view ->
                view.keepScreenOn = false
                view.player = null
            },
            update = { view ->
                view.keepScreenOn = true
                if (view.player != playerSession.player) {
                    // Reattaches only when the session now exposes a different player instance
                    // from the one the view holds.
                    view.player = playerSession.player
                }
                view.resizeMode = resizeMode
                view.subtitleView?.apply {
                    // Repeated from the factory because the factory does not run again, so later
                    // caption size changes would otherwise be ignored.
                    setApplyEmbeddedFontSizes(false)
                    setFractionalTextSize(captionSizeFraction)
                }
            }
        )

        // Bound to a local val because the delegated state property cannot be smart cast, and the
        // Failed branch needs its message.
        when (val currentState = state) {
            is PlaybackState.Buffering,
            is PlaybackState.SignalLost,
            is PlaybackState.Reconnecting -> {
                // isPlaying is checked again because the flag is only reset when the effect runs,
                // after this composition. Without the check, the spinner could show for a frame
                // after playback resumes.
                if (showBufferingOverlay && !isPlaying) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(48.dp)
                            .testTag("playback-buffering"),
                        color = Color(0xFF00C6FF),
                        strokeWidth = 3.dp
                    )
                }
            }
            is PlaybackState.Failed -> {
                // The presence of onExit selects the presentation. With an exit path the failure
                // becomes a focus-trapping modal. Without one it stays an inline card over the
                // video.
                if (onExit != null) {
                    AkiTVPlaybackFailureDialog(
                        message = currentState.message,
                        onRetry = { playerSession.retryCurrent() },
                        onExit = onExit
                    )
                } else {
                    PlaybackStatusOverlay(
                        title = "Stream unavailable",
                        subtitle = currentState.message,
                        showSpinner = false,
                        actionLabel = "Retry",
                        onAction = playerSession::retryCurrent
                    )
                }
            }
            else -> Unit
        }
    }
}

/**
 * Centred card with a title, a dimmed subtitle, an optional spinner and an optional action button,
 * drawn on a dark translucent gradient.
 */
@Composable
private fun PlaybackStatusOverlay(
    title: String,
    subtitle: String,
    showSpinner: Boolean,
    actionLabel: String? = null,
    onAction: (() -> Unit)? = null
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        Color.Black.copy(alpha = 0.88f),
                        Color(0xFF071426).copy(alpha = 0.9f)
                    )
                )
            )
            .padding(horizontal = 28.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The spinner sits above the title and takes part in the 12 dp spacing only when it is
        // requested.
        if (showSpinner) {
            CircularProgressIndicator(
                modifier = Modifier.size(44.dp),
                color = Color(0xFF00C6FF),
                strokeWidth = 3.dp
            )
        }
        Text(
            text = title,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = subtitle,
            color = Color.White.copy(alpha = 0.72f),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        // The button is drawn only when both a label and a callback are given. A label without a
        // handler shows nothing.
        if (actionLabel != null && onAction != null) {
            AkiTVActionButton(label = actionLabel, onClick = onAction)
        }
    }
}

/**
 * Modal failure prompt. Dismissing the modal is routed to onExit, the same action as the Back to
 * browsing button.
 */
@Composable
fun AkiTVPlaybackFailureDialog(
    message: String,
    onRetry: () -> Unit,
    onExit: () -> Unit
) {
    // The same remembered requester goes to the modal as initialFocus and to the Retry button, so
    // Retry holds focus when the dialog opens.
    val retryFocusRequester = remember { FocusRequester() }

    AkiTVProviderModal(
        onDismiss = onExit,
        initialFocus = retryFocusRequester
    ) {
        // widthIn runs first and caps the incoming maximum at 600 dp, and fillMaxWidth then takes
        // 85 percent of that maximum. A 1000 dp parent gives 600 × 0.85 = 510 dp, and a 500 dp
        // parent gives 425 dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 600.dp)
                .fillMaxWidth(0.85f),
            shape = RoundedCornerShape(20.dp),
            color = AkiTVFocusStyle.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = "Stream unavailable",
                    color = Color.White,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = message,
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 14.sp
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // This button is the focus target named in the modal's initialFocus.
                    AkiTVActionButton(
                        label = "Retry playback",
                        onClick = onRetry,
                        modifier = Modifier.focusRequester(retryFocusRequester)
                    )
                    AkiTVActionButton(
                        label = "Back to browsing",
                        onClick = onExit
                    )
                }
            }
        }
    }
}
