/*
 * Wraps content in a focusable, clickable box styled for TV remote navigation. Focus, press,
 * enabled and loading state drive an animated scale, border and surface tint, and a layered glow
 * is drawn behind the box while it is focused. When a long-click handler is given, remote select
 * keys are caught in a preview key handler and timed by a coroutine, so a held key fires the long
 * click and a short press fires the click. Losing focus resets that key-tracking state, and
 * leaving composition cancels any pending timer. The content lambda receives the effective focus
 * flag so it can restyle itself.
 */
package com.norronix.app.ui.components

import android.view.KeyEvent as AndroidKeyEvent
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawOutline
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AkiTVFocusWrapper(
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
    shape: Shape = RoundedCornerShape(12.dp),
    focusedBorderColor: Color = AkiTVFocusStyle.cyan,
    focusedScale: Float = 1.05f,
    borderWidth: Dp = 3.dp,
    enabled: Boolean = true,
    loading: Boolean = false,
    brandedSurface: Boolean = false,
    role: Role = Role.Button,
    onLongClick: (() -> Unit)? = null,
    content: @Composable BoxScope.(Boolean) -> Unit
) {
    var isFocused by remember { mutableStateOf(false) }
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Updated-state holders let the timer coroutine and the key lambda call the newest handlers
    // even after recomposition passes new lambdas.
    val currentOnClick by rememberUpdatedState(onClick)
    val currentOnLongClick by rememberUpdatedState(onLongClick)
    // A disabled wrapper never shows focus styling, even if the focus flag is still set.
    val effectiveFocused = isFocused && enabled
    val scope = rememberCoroutineScope()
    // The timer job, the "long click already fired" flag and the "key is held" flag together make
    // one hold produce exactly one action.
    var longPressJob by remember { mutableStateOf<Job?>(null) }
    var longPressTriggered by remember { mutableStateOf(false) }
    var remoteKeyDown by remember { mutableStateOf(false) }

    // Cancelling on dispose keeps a pending long click from firing after the wrapper has left
    // composition.
    DisposableEffect(Unit) {
        onDispose { longPressJob?.cancel() }
    }

    // Press shrinks to 0.98 unless loading, focus grows to focusedScale (1.05 by default), and a
    // disabled wrapper stays at 1 whatever its other state.
    val scale by animateFloatAsState(
        targetValue = if (!enabled) 1f else when {
            isPressed && !loading -> 0.98f
            effectiveFocused -> focusedScale
            else -> 1f
        },
        label = "focusScale"
    )
    // When unfocused, a branded surface keeps a muted outline, while a plain one hides its border
    // entirely.
    val borderTone by animateColorAsState(
        targetValue = when {
            effectiveFocused -> focusedBorderColor
            brandedSurface -> AkiTVFocusStyle.mutedBorder
            else -> Color.Transparent
        },
        label = "focusBorder"
    )
    val surfaceTone by animateColorAsState(
        targetValue = if (effectiveFocused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface,
        label = "focusSurface"
    )

    // The extra action-focus modifier is applied only when a long-click handler exists.
    val actionFocusModifier = if (onLongClick != null) {
        modifier.akiTVActionFocus()
    } else modifier
    val remoteModifier = actionFocusModifier
        .scale(scale)
        .alpha(if (enabled) 1f else 0.4f)
        .onFocusChanged {
            isFocused = it.isFocused
            // Clearing this state on blur stops a key released after focus has moved away from
            // clicking here.
            if (!it.isFocused) {
                longPressJob?.cancel()
                longPressJob = null
                remoteKeyDown = false
                longPressTriggered = false
            }
        }
        // Remote select keys: a hold of 600 ms fires the long click, a shorter press fires the click.
        .onPreviewKeyEvent { event ->
            val keyCode = event.nativeKeyEvent.keyCode
            val isSelectKey = keyCode == AndroidKeyEvent.KEYCODE_DPAD_CENTER ||
                keyCode == AndroidKeyEvent.KEYCODE_ENTER ||
                keyCode == AndroidKeyEvent.KEYCODE_NUMPAD_ENTER
            // Returning false passes the event on to the later modifiers, such as the clickable,
            // so plain wrappers and loading or disabled ones keep the default key handling.
            if (currentOnLongClick == null || !isSelectKey || !enabled || loading) {
                return@onPreviewKeyEvent false
            }
            when (event.nativeKeyEvent.action) {
                AndroidKeyEvent.ACTION_DOWN -> {
                    // While a key is held, auto-repeat sends more ACTION_DOWN events, and this
                    // guard starts only one timer. For example, holding for 1 s fires the long
                    // click at 600 ms, and the release then sees longPressTriggered set and skips
                    // the click.
                    if (!remoteKeyDown) {
                        remoteKeyDown = true
                        longPressTriggered = false
                        longPressJob = scope.launch {
                            delay(600)
                            longPressTriggered = true
                            currentOnLongClick?.invoke()
                        }
                    }
                }
                AndroidKeyEvent.ACTION_UP -> {
                    // The value is captured before the reset below, because the reset clears the
                    // flags it reads.
                    val shortClick = remoteKeyDown && !longPressTriggered
                    longPressJob?.cancel()
                    longPressJob = null
                    remoteKeyDown = false
                    longPressTriggered = false
                    if (shortClick) currentOnClick.invoke()
                }
            }
            // Every select-key event is consumed here, including other actions, so the clickable
            // does not react to the same key a second time.
            true
        }
        .drawBehind {
            // Three strokes on the same outline, where wider ones are fainter, build a soft glow,
            // and half of each stroke lies outside the box bounds.
            if (effectiveFocused) {
                val outline = shape.createOutline(size, layoutDirection, this)
                drawOutline(
                    outline = outline,
                    color = focusedBorderColor.copy(alpha = 0.035f),
                    style = Stroke(width = 18.dp.toPx())
                )
                drawOutline(
                    outline = outline,
                    color = focusedBorderColor.copy(alpha = 0.07f),
                    style = Stroke(width = 10.dp.toPx())
                )
                drawOutline(
                    outline = outline,
                    color = focusedBorderColor.copy(alpha = 0.12f),
                    style = Stroke(width = 6.dp.toPx())
                )
            }
        }
        .then(if (brandedSurface) Modifier.background(surfaceTone, shape) else Modifier)
        .border(
            width = when {
                // The border is borderWidth when focused, 1 dp on a branded surface, and otherwise
                // 0 dp.
                effectiveFocused -> borderWidth
                brandedSurface -> 1.dp
                else -> 0.dp
            },
            color = borderTone,
            shape = shape
        )
        .focusProperties { canFocus = enabled }
        .semantics(mergeDescendants = false) {
            // Loading marks the node disabled and adds a spoken "Loading" state, while the node
            // stays focusable.
            if (loading) {
                disabled()
                stateDescription = "Loading"
            }
        }
        .combinedClickable(
            interactionSource = interactionSource,
            indication = null,
            enabled = enabled,
            role = role,
            onClick = { if (!loading) onClick() },
            onLongClick = if (onLongClick != null) {
                { if (!loading) currentOnLongClick?.invoke() }
            } else null
        )

    Box(modifier = remoteModifier) {
        // Content gets effectiveFocused rather than the raw focus flag, so it matches the
        // wrapper's own styling.
        content(effectiveFocused)
    }
}
