/*
 * Compose dialogs for a TV account screen: a license unlink confirmation, a reusable confirm
 * dialog and a guide time offset picker. AccountUnlinkDialog takes the busy flag, status message
 * and unlink action from AkiViewModel and passes them into AkiTVAccountConfirmDialog. It closes
 * itself once the license key goes from set to null and the unlink has finished. Each modal gives
 * AkiTVProviderModal a FocusRequester that is attached to its Cancel button. The offset dialog
 * keeps its value locally and reports it only through onApply.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVProviderModal

@Composable
fun AccountUnlinkDialog(viewModel: AkiViewModel, onDismiss: () -> Unit) {
    // The key is read once, at first composition, and kept because remember has no keys. This lets
    // the effect tell a removal apart from a dialog opened with no license. If the key was null
    // from the start, the effect never dismisses.
    val originalKey = remember { viewModel.activeLicenseKey }
    // Close the dialog once a previously linked license has been removed.
    LaunchedEffect(viewModel.activeLicenseKey, viewModel.isUnlinkingLicense) {
        // The effect runs again whenever the key or the busy flag changes. Dismissal waits until
        // both hold: the key is now null and the unlink request is no longer running.
        if (originalKey != null && viewModel.activeLicenseKey == null && !viewModel.isUnlinkingLicense) onDismiss()
    }
    AkiTVAccountConfirmDialog(
        title = "Unlink this device?",
        description = "This removes the license link from this device. Store subscriptions are managed separately.",
        confirmLabel = "Unlink",
        busy = viewModel.isUnlinkingLicense,
        onDismiss = onDismiss,
        onConfirm = { viewModel.unlinkLicense() },
        message = viewModel.licenseActionMessage
    )
}

@Composable
fun AkiTVAccountConfirmDialog(
    title: String,
    description: String,
    confirmLabel: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
    message: String? = null
) {
    val focusRequester = remember { FocusRequester() }
    // Dismissing from outside the buttons is ignored while an action is running.
    val guardedDismiss = remember(busy, onDismiss) { { if (!busy) onDismiss() } }
    AkiTVProviderModal(guardedDismiss, focusRequester, !busy) {
        Surface(modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(0.9f), shape = RoundedCornerShape(20.dp), color = AkiTVFocusStyle.surface) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(description, color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                if (message != null) Text(message, color = Color.White, fontSize = 12.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Cancel calls onDismiss directly rather than guardedDismiss. It receives
                    // !busy, the same flag that gates guardedDismiss.
                    AkiTVActionButton("Cancel", onDismiss, Modifier.focusRequester(focusRequester), Icons.Default.Close, !busy)
                    // While busy, the label reads "Working…" and loading is set. The LinkOff icon
                    // and the destructive style stay fixed whatever confirmLabel says.
                    AkiTVActionButton(
                        if (busy) "Working…" else confirmLabel,
                        onConfirm,
                        icon = Icons.Default.LinkOff,
                        loading = busy,
                        destructive = true
                    )
                }
            }
        }
    }
}


@Composable
fun AccountOffsetDialog(providerName: String, initialOffset: Int, onDismiss: () -> Unit, onApply: (Int) -> Unit) {
    // The starting value is clamped to the slider range and stored as a Float for the Slider. For
    // example, 15 becomes 12.0 and -20 becomes -12.0.
    var offset by remember { mutableStateOf(initialOffset.coerceIn(-12, 12).toFloat()) }
    // Tracks focus so the slider border can switch between 3dp when focused and 0dp otherwise.
    var sliderFocused by remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    AkiTVProviderModal(onDismiss, focusRequester) {
        Surface(modifier = Modifier.widthIn(max = 600.dp).fillMaxWidth(0.9f), shape = RoundedCornerShape(20.dp), color = AkiTVFocusStyle.surface) {
            Column(modifier = Modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text("EPG Time Offset", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text("Adjust guide timing for $providerName. Use Left and Right to change by one hour.", color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
                // Only zero and positive values get a "+" sign, because toInt already carries the
                // minus. So 0 shows "+0 hours" and -3 shows "-3 hours".
                Text("${if (offset >= 0) "+" else ""}${offset.toInt()} hours", color = AkiTVFocusStyle.cyan, fontSize = 14.sp)
                // With a range of -12..12 and 23 steps, the slider has 25 stops, one hour apart
                // (24 / 24 = 1).
                Slider(
                    value = offset, onValueChange = { offset = it }, valueRange = -12f..12f, steps = 23,
                    modifier = Modifier.onFocusChanged { sliderFocused = it.isFocused }
                        .border(if (sliderFocused) 3.dp else 0.dp, AkiTVFocusStyle.cyan, RoundedCornerShape(12.dp))
                        // D-pad Left/Right step the offset by one hour and are consumed here.
                        .onPreviewKeyEvent {
                            if (it.key == Key.DirectionLeft || it.key == Key.DirectionRight) {
                                // Only KeyDown changes the value, but KeyUp still returns true, so
                                // both are consumed. Clamping keeps the value in range: at 12,
                                // pressing Right leaves it at 12.
                                if (it.type == KeyEventType.KeyDown) offset = (offset + if (it.key == Key.DirectionRight) 1f else -1f).coerceIn(-12f, 12f)
                                true
                            } else false
                        },
                    colors = SliderDefaults.colors(thumbColor = Color.White, activeTrackColor = AkiTVFocusStyle.cyan)
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AkiTVActionButton("Cancel", onDismiss, Modifier.focusRequester(focusRequester), Icons.Default.Close)
                    // The applied value is offset.toInt(), which truncates toward zero. The slider
                    // and the key handler both keep the offset on whole hours, so no rounding is
                    // lost in normal use.
                    AkiTVActionButton("Apply Change", { onApply(offset.toInt()) })
                }
            }
        }
    }
}
