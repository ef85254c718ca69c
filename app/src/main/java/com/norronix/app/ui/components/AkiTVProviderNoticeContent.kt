/*
 * Lays out a notice as a padded column: a fixed heading, the caller's message, then a row of
 * buttons. The caller owns all behaviour. onDismiss and onRetry are wired straight to the buttons,
 * initialFocus is only attached here and must be requested by the caller, and showRetry decides
 * whether the second button exists at all.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The body of a provider notice dialog: title, message, Close and, while blocked, Retry.
 */
@Composable
fun AkiTVProviderNoticeContent(
    message: String,
    onDismiss: () -> Unit,
    initialFocus: FocusRequester,
    showRetry: Boolean,
    onRetry: () -> Unit
) {
    // 24 dp of padding on every side, with 16 dp between the heading, the message and the button
    // row.
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // The heading is fixed text and does not change with the message.
        Text(
            text = "Provider connections",
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold
        )

        // Shown dimmed at 85% alpha beneath the bold title.
        Text(
            text = message,
            color = Color.White.copy(alpha = 0.85f),
            fontSize = 12.sp
        )

        // fillMaxWidth gives the weighted buttons a bounded width to share, and a 12 dp gap
        // separates them when both are shown.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Close is always shown and carries the focus requester, so callers can move focus
            // onto it whenever the dialog opens.
            AkiTVActionButton(
                label = "Close",
                onClick = onDismiss,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(initialFocus),
                icon = Icons.Default.Close
            )
            // Retry appears only while blocked. Both buttons use weight 1f, so they split the
            // row evenly, and Close alone fills it.
            if (showRetry) {
                // Retry gets no focus requester, so it receives focus only through navigation from
                // Close.
                AkiTVActionButton(
                    label = "Retry",
                    onClick = onRetry,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Refresh
                )
            }
        }
    }
}
