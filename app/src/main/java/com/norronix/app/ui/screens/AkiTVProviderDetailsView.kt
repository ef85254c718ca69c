package com.norronix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVIconAction
import com.norronix.app.ui.components.AkiTVRemoveProviderDialog
import com.norronix.app.ui.components.akiTVBrowseFocus
import java.text.DateFormat
import java.util.Date

@Composable
fun AkiTVProviderDetailsView(
    viewModel: AkiViewModel,
    provider: ProviderEntity,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    var showDeleteConfirmation by remember { mutableStateOf(false) }
    var showEditSheet by remember { mutableStateOf(false) }
    var isPasswordVisible by remember { mutableStateOf(false) }
    // Only the first alert for this provider is used.
    val status = viewModel.connectionAlerts.firstOrNull { it.providerID == provider.id }

    // Items are matched to this provider by id prefix, so every catalog id is expected to start
    // with its provider's id.
    val providerChannels = viewModel.channels.count { it.id.startsWith(provider.id) }
    val providerMovies = viewModel.movies.count { it.id.startsWith(provider.id) }
    val providerSeries = viewModel.series.count { it.id.startsWith(provider.id) }
    // Floored at 1 so an empty provider still gives a nonzero total, e.g. 0 + 0 + 0 becomes 1. The
    // per-type counts passed beside it are left unchanged.
    val totalItems = (providerChannels + providerMovies + providerSeries).coerceAtLeast(1)

    val backFocus = remember { FocusRequester() }
    // Keyed on the provider id so focus moves to Back again when a different provider is shown.
    // The one-frame wait lets the focusRequester modifier attach first, since requesting focus on
    // an unattached requester throws.
    LaunchedEffect(provider.id) {
        withFrameNanos { }
        backFocus.requestFocus()
    }
    Scaffold(
        topBar = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 32.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AkiTVIconAction(
                    label = "Back to Sources",
                    icon = Icons.Default.ChevronLeft,
                    onClick = onBack,
                    modifier = Modifier.focusRequester(backFocus),
                )
                Text("Provider Details", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        },
        containerColor = Color.Black
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp)
        ) {
            // Title
            Text(provider.name, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(provider.endpoint, color = Color.White.copy(alpha = 0.7f), fontSize = 14.sp)

            // lastRefreshedAt is epoch milliseconds, formatted in the device's default locale and
            // time zone. A null value reads "Never".
            val dateStr = provider.lastRefreshedAt?.let {
                DateFormat.getDateTimeInstance().format(Date(it))
            } ?: "Never"
            Text("Last refreshed: $dateStr", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)

            // Status
            val statusText = when {
                // Null is tested first so hasIssue is read only on a non-null alert. A missing
                // alert means no check result is held for this provider.
                status == null -> "Not checked"
                status.hasIssue -> "Needs attention"
                else -> "Connected"
            }
            val statusColor = when {
                status == null -> Color.White
                status.hasIssue -> Color(0xFFFFAD11) // Orange
                else -> Color(0xFF34EA7B) // Green
            }
            Text(statusText, color = statusColor, fontSize = 14.sp)

            // Buttons (Edit / Share)
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                AkiTVActionButton(
                    label = "Edit",
                    onClick = { viewModel.providerAddError = null; showEditSheet = true },
                    icon = Icons.Default.Edit
                )
                AkiTVActionButton(
                    label = "Share",
                    onClick = { shareProvider(context, provider) },
                    icon = Icons.Default.Share
                )
            }

            // Content Section
            DetailCard(title = "Content") {
                contentSection(providerChannels, providerMovies, providerSeries)
            }

            // Options/Actions Section
            ActionsSection(viewModel, provider)

            // The view model holds a single refresh message, so it is shown only when it was
            // raised for this provider.
            if (viewModel.providerRefreshMessageID == provider.id) {
                viewModel.providerRefreshMessage?.let { msg ->
                    Text(msg, color = Color.White, fontSize = 14.sp)
                }
            }

            // Content Breakdown Section
            DetailCard(title = "Content Breakdown") {
                contentBreakdown(
                    channelCount = providerChannels,
                    totalCount = totalItems,
                    movieCount = providerMovies,
                    seriesCount = providerSeries
                )
            }

            // Credentials Section
            CredentialsSection(
                provider = provider,
                isPasswordVisible = isPasswordVisible,
                onTogglePassword = { isPasswordVisible = !isPasswordVisible }
            )

            // Remove Button
            AkiTVActionButton(
                label = "Remove Provider",
                onClick = { showDeleteConfirmation = true },
                icon = Icons.Default.Delete,
                destructive = true
            )
        }
    }

    if (showDeleteConfirmation) {
        AkiTVRemoveProviderDialog(
            name = provider.name,
            onDismiss = { showDeleteConfirmation = false },
            onRemove = {
                viewModel.deleteProvider(provider)
                showDeleteConfirmation = false
                onBack()
            }
        )
    }

    if (showEditSheet) {
        AddProviderSheet(
            existingProvider = provider,
            errorMessage = viewModel.providerAddError,
            isVerifying = viewModel.isVerifyingProvider,
            onDismiss = {
                viewModel.cancelProviderVerification()
                showEditSheet = false
            },
            onSubmit = { name, type, endpoint, username, password ->
                val updated = provider.copy(
                    name = name,
                    sourceKind = type,
                    endpoint = endpoint,
                    username = username,
                    password = password,
                    usernameHint = username
                )
                viewModel.updateProviderAndRefresh(updated) { showEditSheet = false }
            }
        )
    }
}

@Composable
fun ActionsSection(viewModel: AkiViewModel, providerEntity: ProviderEntity) {
    // Scrolls sideways so the action buttons stay reachable when they are wider than the screen.
    Row(
        modifier = Modifier
            .horizontalScroll(rememberScrollState())
            .padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The label and busy state follow the view model's isLoading flag.
        AkiTVActionButton(
            label = if (viewModel.isLoading) "Refreshing…" else "Refresh Content",
            onClick = { viewModel.refreshProvider(providerEntity) },
            icon = Icons.Default.Refresh,
            loading = viewModel.isLoading
        )
        AkiTVActionButton(
            label = "Check Connection",
            onClick = { viewModel.checkAllConnections(listOf(providerEntity), forceShow = true) },
            icon = Icons.Default.Cloud,
            loading = viewModel.isCheckingConnections
        )
        AkiTVActionButton(
            label = "Insights",
            onClick = { viewModel.setShowingProviderInsights(providerEntity) },
            modifier = Modifier.akiTVBrowseFocus(id = "provider-insights:${providerEntity.id}"),
            icon = Icons.Default.Insights
        )
    }
}

@Composable
fun CredentialsSection(
    provider: ProviderEntity,
    isPasswordVisible: Boolean,
    onTogglePassword: (Boolean) -> Unit
) {
    DetailCard(title = "Provider Credentials") {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            CredentialItem(
                icon = Icons.Default.Language,
                label = "Server",
                value = provider.endpoint
            )
            // Stalker providers keep the MAC address in the username column.
            CredentialItem(
                icon = Icons.Default.Person,
                label = if (provider.sourceKind == "stalker") "MAC address" else "Username",
                value = provider.username ?: provider.usernameHint ?: ""
            )
            // A password row is shown only for xtream providers.
            if (provider.sourceKind == "xtream") {
                CredentialItem(
                    icon = Icons.Default.Lock,
                    label = "Password",
                    value = provider.password ?: "",
                    canReveal = true,
                    isRevealed = isPasswordVisible,
                    onToggle = onTogglePassword
                )
            }
        }
    }
}

/**
 * Shows one labelled credential with copy and, when canReveal is set, a show/hide toggle.
 */
@Composable
fun CredentialItem(
    icon: ImageVector,
    label: String,
    value: String,
    canReveal: Boolean = false,
    isRevealed: Boolean = false,
    onToggle: (Boolean) -> Unit = {}
) {
    val clipboard = LocalClipboardManager.current
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top
        ) {
            Text(label, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // The blank check comes first so an empty password reads "Not set" rather than dots.
            // The fixed mask also hides the value's length.
            val displayValue = when {
                value.isBlank() -> "Not set"
                canReveal && !isRevealed -> "••••••••"
                else -> value
            }
            Text(
                displayValue, color = Color.White.copy(alpha = 0.7f),
                fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
            )
        }

        if (canReveal) {
            AkiTVIconAction(
                label = if (isRevealed) "Hide $label" else "Show $label",
                icon = if (isRevealed) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                onClick = { onToggle(isRevealed) },
                enabled = value.isNotBlank()
            )
        }

        AkiTVIconAction(
            label = "Copy $label",
            icon = Icons.Default.ContentCopy,
            onClick = { clipboard.setText(AnnotatedString(value)) },
            enabled = value.isNotBlank()
        )
    }
}

@Composable
fun ContentRow(
    icon: ImageVector,
    tint: Color,
    title: String,
    subtitle: String?,
    value: String,
    progress: Float
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(12.dp), tint = tint)
        // The fixed 80dp title column makes the progress bars start at the same x in every row.
        Column(
            modifier = Modifier.width(80.dp),
            verticalArrangement = Arrangement.Top
        ) {
            Text(title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let {
                Text(it, color = Color.White.copy(alpha = 0.56f), fontSize = 12.sp)
            }
        }
        // progress is expected as a fraction in 0..1.
        LinearProgressIndicator(
            progress = progress,
            modifier = Modifier
                .weight(1f)
                .height(3.dp)
                .clip(CircleShape),
            color = tint,
            trackColor = Color.White.copy(alpha = 0.08f)
        )
        Text(value, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws a bordered card with a bold title above the given content.
 */
@Composable
fun DetailCard(
    title: String,
    titleColor: Color = Color.White,
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(16.dp)),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = 0.055f))
    ) {
        Column(
            modifier = Modifier.padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text(title, color = titleColor, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            content()
        }
    }
}
