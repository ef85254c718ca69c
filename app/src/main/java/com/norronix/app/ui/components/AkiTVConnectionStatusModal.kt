/*
 * Shows a modal that reports the connection check result for each provider and offers Retry,
 * Sources and Dismiss/Continue actions. The main composable reduces the alert list to three flags.
 * Those flags pick the header icon, color, title, subtitle and dismiss label, while each provider
 * gets its own row with a Details button. Both the header and the rows rank states the same way:
 * unreachable first, then full, then reachable. The remembered focus requester is handed to the
 * modal wrapper as its initial focus and is also attached to the Dismiss/Continue button, so that
 * button receives focus first in either layout.
 */
package com.norronix.app.ui.components

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.ProviderConnectionStatus

/**
 * Holds no state of its own beyond the focus requester; every action is forwarded to the caller's
 * callbacks, and Details passes the row's providerID to onOpenProvider.
 */
@Composable
fun AkiTVConnectionStatusModal(
    alerts: List<ProviderConnectionStatus>,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onOpenSources: () -> Unit = {},
    onOpenProvider: (String) -> Unit = {},
    isChecking: Boolean = false
) {
    // An empty list renders nothing and fires no callback, so the modal only appears when there is
    // at least one status to show.
    if (alerts.isEmpty()) return

    // hasFailure and hasFull only choose visuals. hasIssue is read from each status's own flag and
    // alone decides whether outer dismissal works, which subtitle shows and whether the last
    // button says Dismiss or Continue.
    val hasFailure = alerts.any { !it.isReachable }
    val hasFull = alerts.any { it.isFull }
    val hasIssue = alerts.any { it.hasIssue }
    val isLandscape =
        LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE
    // Remembered so the same requester survives recomposition; it must be attached to a composed
    // node before the wrapper requests focus through it.
    val firstActionFocus = remember { FocusRequester() }
    
    // Dismissing the modal itself is ignored while any provider has an issue.
    AkiTVProviderModal(
        onDismiss = { if (!hasIssue) onDismiss() },
        initialFocus = firstActionFocus
    ) {
    // The panel is 78% of the available width in landscape and 94% in portrait, with height capped
    // at 82% in both.
    Surface(
        modifier = Modifier.fillMaxWidth(if (isLandscape) 0.78f else 0.94f).fillMaxHeight(0.82f),
        shape = RoundedCornerShape(22.dp),
        color = Color(0xFF0B1020),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.14f))
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                // The same status color is used three times: a 16% alpha fill, a 42% alpha border
                // and the full-strength icon tint.
                Box(
                    modifier = Modifier
                        .size(44.dp)
                        .background(
                            statusColor(hasFailure, hasFull).copy(alpha = 0.16f),
                            RoundedCornerShape(14.dp)
                        )
                        .border(
                            1.dp,
                            statusColor(hasFailure, hasFull).copy(alpha = 0.42f),
                            RoundedCornerShape(14.dp)
                        ),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = when {
                            // Order matters: failure outranks full. With one unreachable and one
                            // full provider, the header shows Error in red, not Warning in orange.
                            hasFailure -> Icons.Default.Error
                            hasFull -> Icons.Default.Warning
                            else -> Icons.Default.CheckCircle
                        },
                        contentDescription = if (hasIssue) "Provider connection issue" else "Connected",
                        modifier = Modifier.size(22.dp),
                        tint = statusColor(hasFailure, hasFull)
                    )
                }

                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        when {
                            // Uses the same priority as the icon, so title, icon and color always
                            // describe the same worst state.
                            hasFailure -> "Provider Needs Attention"
                            hasFull -> "Connection Limit Reached"
                            else -> "Connections Verified"
                        },
                        color = Color.White,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.Black
                    )
                    Text(
                        if (hasIssue) {
                            "Review provider status, retry the check, or open Sources to fix credentials."
                        } else {
                            "All checked sources responded successfully."
                        },
                        color = Color.White.copy(alpha = 0.58f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            // weight(1f) gives the list whatever height the header and buttons leave, so a long
            // provider list scrolls inside the panel and the action buttons stay visible below it.
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // LazyColumn keys must be unique, so two statuses sharing a providerID would fail
                // at runtime; each row's Details callback forwards that row's own providerID.
                items(alerts, key = { it.providerID }) { status ->
                    ProviderStatusRow(status = status, onOpenProvider = { onOpenProvider(status.providerID) })
                }
            }

            Spacer(Modifier.height(12.dp))

            // Landscape puts the three actions side by side with equal weight; portrait stacks
            // them at full width. Both branches use the same labels, callbacks and focus target.
            if (isLandscape) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // While isChecking is true, the label reads "Checking…" and the loading flag
                    // is passed on; onRetry is still passed as the click handler.
                    AkiTVActionButton(
                        label = if (isChecking) "Checking…" else "Retry",
                        onClick = onRetry,
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Refresh,
                        loading = isChecking
                    )
                    AkiTVActionButton(
                        label = "Sources",
                        onClick = onOpenSources,
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Settings
                    )
                    // This button calls onDismiss directly, unlike the gated wrapper callback
                    // above, so it closes the modal even while hasIssue is true.
                    AkiTVActionButton(
                        label = if (hasIssue) "Dismiss" else "Continue",
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f).focusRequester(firstActionFocus)
                    )
                }
            } else {
                // Mirrors the landscape buttons one for one, with full-width modifiers instead of
                // weights.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    AkiTVActionButton(
                        label = if (isChecking) "Checking…" else "Retry",
                        onClick = onRetry,
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Refresh,
                        loading = isChecking
                    )
                    AkiTVActionButton(
                        label = "Sources",
                        onClick = onOpenSources,
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Settings
                    )
                    AkiTVActionButton(
                        label = if (hasIssue) "Dismiss" else "Continue",
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth().focusRequester(firstActionFocus)
                    )
                }
            }
        }
    }
    }
}

/**
 * Draws one provider as a bordered card: a colored dot, name and details, a status label and a
 * Details button.
 */
@Composable
private fun ProviderStatusRow(
    status: ProviderConnectionStatus,
    onOpenProvider: () -> Unit
) {
    // Same ranking and colors as statusColor, but applied to a single provider. A provider that is
    // both unreachable and full shows as Unreachable in red.
    val color = when {
        !status.isReachable -> Color(0xFFFF6170)
        status.isFull -> Color(0xFFFFA500)
        else -> Color(0xFF34EA7B)
    }
    // The label follows the same branches as the color, so text and color always agree.
    val label = when {
        !status.isReachable -> "Unreachable"
        status.isFull -> "Limit reached"
        else -> "Reachable"
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White.copy(alpha = 0.055f),
        border = BorderStroke(1.dp, color.copy(alpha = 0.26f))
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 9.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier
                    .size(9.dp)
                    .background(color, RoundedCornerShape(9.dp))
            )
            // weight(1f) lets the name column absorb the remaining width, so the status label and
            // the fixed-width Details button stay at the right edge.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Text(status.providerName, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black)
                Text(
                    "${status.providerKind} • ${status.usageLabel}",
                    color = Color.White.copy(alpha = 0.58f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            Text(label, color = color, fontSize = 12.sp, fontWeight = FontWeight.Black, textAlign = TextAlign.End)
            // A fixed 110dp width keeps the Details buttons the same size in every row, whatever
            // the label length beside them.
            AkiTVActionButton(
                label = "Details",
                onClick = onOpenProvider,
                modifier = Modifier.width(110.dp),
                icon = Icons.Default.ChevronRight
            )
        }
    }
}

/**
 * Maps the aggregate flags to the header palette: red if any provider failed, otherwise orange if
 * any is full, otherwise green.
 */
private fun statusColor(hasFailure: Boolean, hasFull: Boolean): Color =
    when {
        hasFailure -> Color(0xFFFF6170)
        hasFull -> Color(0xFFFFA500)
        else -> Color(0xFF34EA7B)
    }
