/*
 * Two composables for a TV video player. AkiTVPlayerChrome shows and hides a controls layer and
 * hides it after five seconds without input during playback. When the controls are visible, focus
 * goes to the caller's initial target; when they are hidden, it goes to a full-screen focus
 * holder. A D-pad or Enter key down reveals the controls, and the chrome swallows that key's
 * key-up. AkiTVSeekBar draws progress on a Canvas and reports seeks from arrow keys, taps and
 * accessibility actions through onSeek.
 */
package com.norronix.app.ui.components

import android.view.ViewTreeObserver
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.setProgress
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

@Composable
fun AkiTVPlayerChrome(
    playing: Boolean,
    panelOpen: Boolean,
    initialFocus: FocusRequester,
    onBack: () -> Unit,
    initiallyVisible: Boolean = true,
    controls: @Composable () -> Unit,
    panels: @Composable () -> Unit = {},
) {
    // The focus effect is keyed only on visible, so it reads the latest panelOpen through this
    // state without restarting when a panel opens.
    val currentPanelOpen by rememberUpdatedState(panelOpen)
    var visible by remember { mutableStateOf(initiallyVisible) }
    // This counter only serves as a key of the auto-hide effect: bumping it on every handled key
    // down cancels the pending delay and starts a new five-second countdown.
    var interaction by remember { mutableStateOf(0) }
    // This holds the key whose key-up the chrome swallows; null means none is pending.
    var swallowedKey by remember { mutableStateOf<Key?>(null) }
    val revealFocus = remember { FocusRequester() }
    val view = LocalView.current
    var windowFocused by remember { mutableStateOf(view.hasWindowFocus()) }

    DisposableEffect(view) {
        val listener = ViewTreeObserver.OnWindowFocusChangeListener { windowFocused = it }
        view.viewTreeObserver.addOnWindowFocusChangeListener(listener)
        onDispose { view.viewTreeObserver.removeOnWindowFocusChangeListener(listener) }
    }

    // The effect restarts whenever any key changes and hides only if all four conditions still
    // hold. For example, visible, playing, no panel and a focused window lead to a hide after 5000
    // ms unless a key press changes interaction first.
    LaunchedEffect(visible, playing, panelOpen, interaction, windowFocused) {
        if (visible && playing && !panelOpen && windowFocused) {
            delay(5_000)
            visible = false
        }
    }
    LaunchedEffect(visible) {
        // Waiting one frame lets the controls or the hidden focus box for the new state be
        // composed, so the requester is attached before requestFocus.
        withFrameNanos {}
        if (!currentPanelOpen) {
            (if (visible) initialFocus else revealFocus).requestFocus()
        }
    }
    // Back is left to the open panel. Otherwise the first press hides the controls and the next
    // one calls onBack.
    BackHandler(enabled = !panelOpen) {
        if (visible) visible = false else onBack()
    }

    Box(
        Modifier
            .fillMaxSize()
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyUp && swallowedKey == event.key) {
                    swallowedKey = null
                    return@onPreviewKeyEvent true
                }
                // While a panel is open, keys neither reveal controls nor reset the hide timer.
                if (event.type != KeyEventType.KeyDown || panelOpen) {
                    return@onPreviewKeyEvent false
                }
                interaction++
                val navigationKey = event.key in listOf(
                    Key.DirectionUp,
                    Key.DirectionDown,
                    Key.DirectionLeft,
                    Key.DirectionRight,
                    Key.DirectionCenter,
                    Key.Enter,
                    Key.NumPadEnter,
                )
                // Other keys, such as media keys, pass through while hidden but still reset the
                // timer through interaction.
                if (!visible && navigationKey) {
                    // Reveal controls and swallow the matching key-up of the revealing key.
                    swallowedKey = event.key
                    visible = true
                    true
                } else {
                    false
                }
            },
    ) {
        if (visible) {
            controls()
        } else {
            // Keep focus inside the player while the controls are hidden.
            Box(
                Modifier
                    .fillMaxSize()
                    .focusRequester(revealFocus)
                    .semantics(mergeDescendants = false) {}
                    .focusable(),
            )
        }
        // Panels are composed whether or not the controls are visible, and they sit above them.
        panels()
    }
}

@Composable
fun AkiTVSeekBar(
    position: Long,
    duration: Long,
    onSeek: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    var focused by remember { mutableStateOf(false) }
    // A negative duration counts as 0, and the position is clamped into 0..total.
    val total = duration.coerceAtLeast(0)
    val safePosition = position.coerceIn(0, total)
    // This local value shows a seek at once, before the player reports it. It is reset when total
    // changes and re-synced whenever the reported position changes.
    var displayPosition by remember(total) { mutableStateOf(safePosition) }
    LaunchedEffect(safePosition) { displayPosition = safePosition }
    // For example, 30000 of 120000 gives 0.25; an unknown duration shows 0.
    val progress = if (total > 0) displayPosition.toFloat() / total else 0f
    Canvas(
        modifier
            .fillMaxWidth()
            .height(32.dp)
            .semantics(mergeDescendants = false) {
                contentDescription = "Playback position"
                progressBarRangeInfo = ProgressBarRangeInfo(progress, 0f..1f)
                if (total == 0L) disabled()
                // The accessibility target fraction maps onto the duration, so 0.5 of 120000 seeks
                // to 60000.
                setProgress { target ->
                    if (total <= 0) return@setProgress false
                    displayPosition = (target * total).toLong().coerceIn(0, total)
                    onSeek(displayPosition)
                    true
                }
            }
            .onFocusChanged { focused = it.isFocused }
            // Only focusable once a duration is known.
            .focusProperties { canFocus = total > 0 }
            .onPreviewKeyEvent { event ->
                if (total <= 0 || event.key !in listOf(Key.DirectionLeft, Key.DirectionRight)) return@onPreviewKeyEvent false
                // Only key down seeks, by 10 seconds per press: Right from 5000 gives 15000, and
                // Left from 4000 clamps to 0. The key-up is still consumed below.
                if (event.type == KeyEventType.KeyDown) {
                    val step = if (event.key == Key.DirectionRight) 10_000L else -10_000L
                    displayPosition = (displayPosition + step).coerceIn(0, total)
                    onSeek(displayPosition)
                }
                // Left/Right are consumed as seek controls and do not move focus.
                true
            }
            .focusable(enabled = total > 0)
            .pointerInput(total) {
                detectTapGestures(onTap = { offset ->
                    if (total > 0) {
                        // The tap maps onto the same inset track that is drawn. With width 209 px
                        // and inset 9 px, end is 200, so a tap at x 104.5 gives (104.5 - 9) / 191
                        // = 0.5.
                        val inset = 9.dp.toPx()
                        val end = (size.width - inset).coerceAtLeast(inset)
                        // A track with no length (width at most twice the inset) maps every tap to
                        // 0.
                        val fraction = if (end > inset) ((offset.x - inset) / (end - inset)).coerceIn(0f, 1f) else 0f
                        displayPosition = (fraction * total).toLong().coerceIn(0, total)
                        onSeek(displayPosition)
                    }
                })
            },
    ) {
        // The Canvas draws a dim full track, the played segment, a focus ring and a thumb, all
        // centred vertically.
        val inset = 9.dp.toPx()
        val y = size.height / 2
        val end = (size.width - inset).coerceAtLeast(inset)
        val playedX = inset + (end - inset) * progress
        drawLine(Color.White.copy(alpha = .35f), Offset(inset, y), Offset(end, y), 3.dp.toPx(), StrokeCap.Round)
        // The played segment is skipped at zero progress so no round-capped dot appears at the
        // start.
        if (progress > 0f) drawLine(AkiTVFocusStyle.cyan, Offset(inset, y), Offset(playedX, y), 3.dp.toPx(), StrokeCap.Round)
        if (focused) drawCircle(AkiTVFocusStyle.cyan, 8.dp.toPx(), Offset(playedX, y), style = Stroke(1.5.dp.toPx()))
        drawCircle(if (focused) AkiTVFocusStyle.cyan else Color.White, 4.dp.toPx(), Offset(playedX, y))
    }
}
