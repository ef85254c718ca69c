package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVProviderModal

import kotlinx.coroutines.launch

/**
 * Modal for linking the device with a license key. The Close button's focus requester
 * is handed to [AkiTVProviderModal]; the dialog closes via [onDismiss] on Close or
 * after a successful link.
 */
@Composable
fun AkiTVLicenseKeyDialog(
    viewModel: AkiViewModel,
    onDismiss: () -> Unit
) {
    // This requester is attached to the Close button, so the modal's first focus lands on Close
    // rather than on the key field.
    val closeFocus = remember { FocusRequester() }
    AkiTVProviderModal(
        onDismiss = onDismiss,
        initialFocus = closeFocus
    ) {
        // widthIn runs first, so the 0.9 fraction applies to the capped width: on a 960dp screen
        // the card is 0.9 × 620 = 558dp wide, and in a 500dp container it is 450dp.
        Surface(
            modifier = Modifier
                .widthIn(max = 620.dp)
                .fillMaxWidth(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = AkiTVFocusStyle.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("Link your device", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(
                    "Enter your NorroNix Pro license key.",
                    color = Color.White.copy(alpha = 0.7f),
                    fontSize = 12.sp
                )
                AkiTVLicenseEntry(
                    busy = viewModel.isLinkingLicense,
                    onSubmit = { key, onResult -> viewModel.submitLicenseKey(key, onResult) },
                    blocked = viewModel.isLicenseStatusLoading || viewModel.isUnlinkingLicense,
                    onSuccess = onDismiss
                )
                AkiTVActionButton(
                    label = "Close",
                    onClick = onDismiss,
                    modifier = Modifier.focusRequester(closeFocus),
                    icon = Icons.Default.Close
                )
            }
        }
    }
}

/**
 * Shared license-key entry block (input + Link button + status line).
 *
 * - Uppercases the typed key.
 * - On the IME Done action the software keyboard is hidden and focus moves to the Link
 *   button when the key has at least 8 characters and entry isn't blocked, otherwise
 *   back to the key field.
 * - After a failed link, focus returns to the Link button on the next frame.
 *
 * @param busy            a link request is in flight (disables the field, shows loading on the button).
 * @param blocked         lockout (e.g. status/unlink in progress) that disables the field and the button.
 * @param onSuccess       invoked once the link succeeds.
 */
@Composable
fun AkiTVLicenseEntry(
    busy: Boolean,
    onSubmit: (String, (Boolean, String?) -> Unit) -> Unit,
    blocked: Boolean = false,
    onSuccess: () -> Unit = {}
) {
    // remember (not rememberSaveable) keeps the typed key only while this block stays in
    // composition.
    var key by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    val linkFocus = remember { FocusRequester() }
    val keyFocus = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    val keyboardController = LocalSoftwareKeyboardController.current

    // Cleared on dispose so a late submit result no longer touches state or focus.
    val isMountedRef = remember { mutableStateOf(true) }
    DisposableEffect(Unit) {
        onDispose { isMountedRef.value = false }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // No remember keys are needed here because the lambda only writes key.
        val onFieldChange = remember { { v: String -> key = v.uppercase() } }
        // The lambda is rebuilt when blocked changes, so Done never acts on a stale blocked value;
        // key is state and is read fresh each call.
        val onFieldDone: () -> Unit = remember(keyboardController, blocked) {
            {
                keyboardController?.hide()
                // This is the same 8-character rule that enables the Link button, so focus only
                // moves there when it can be clicked. A key of "  ABC  " trims to 3 characters, so
                // focus stays on the field.
                if (key.trim().length >= 8 && !blocked) {
                    linkFocus.requestFocus()
                } else {
                    keyFocus.requestFocus()
                }
            }
        }
        StyledTextField(
            label = "License key",
            value = key,
            modifier = Modifier.focusRequester(keyFocus),
            imeAction = ImeAction.Done,
            onAction = onFieldDone,
            enabled = !busy && !blocked,
            textFontSize = 12.sp,
            onValueChange = onFieldChange
        )
        AkiTVActionButton(
            label = if (busy) "Linking…" else "Link License",
            onClick = {
                keyboardController?.hide()
                msg = null
                onSubmit(key.trim()) { success, m ->
                    if (!isMountedRef.value) return@onSubmit
                    // The message is shown for failures as well as successes; on success,
                    // onSuccess may remove this block right away.
                    msg = m
                    if (success) {
                        onSuccess()
                    } else {
                        // Wait a frame before moving focus back to the Link button.
                        scope.launch {
                            // This waits one frame so focus is requested after the recomposition
                            // caused by the result is applied.
                            withFrameNanos { }
                            linkFocus.requestFocus()
                        }
                    }
                }
            },
            modifier = Modifier.fillMaxWidth().focusRequester(linkFocus),
            icon = Icons.Default.Key,
            enabled = key.trim().length >= 8 && !blocked,
            loading = busy
        )
        // A null message hides the status line.
        msg?.let {
            Text(
                text = it,
                color = Color.White,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
