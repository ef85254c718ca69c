/*
 * Shows a TV screen that summarizes one provider: counts of the channels, movies, series, groups
 * and EPG-mapped channels in the view model whose ids start with the provider's id, plus its
 * connection status, source kind, endpoint and last refresh time. The main composable works out
 * every figure from view model state on each recomposition. It then passes plain values and
 * callbacks to private helpers that draw the header, the bordered cards, the stat columns and the
 * label/value rows. A gradient top bar sits over the scrolling content and holds the Back button,
 * which takes focus when the screen appears. Button actions go back to the view model as
 * connection checks, catalog refreshes or a switch to the Sources screen.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.SettingsInputComponent
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVActionButton
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
fun AkiTVProviderInsightsView(provider: ProviderEntity, viewModel: AkiViewModel, onBack: () -> Unit) {
    // remember keeps one FocusRequester across recompositions, so the instance attached to the
    // Back button is the same one the effect below focuses.
    val backFocus = remember { FocusRequester() }
    // Wait one frame so the back button is laid out before requesting focus
    LaunchedEffect(provider.id) { withFrameNanos(InsightsIgnoreLongCallback); backFocus.requestFocus() }
    // An item belongs to this provider when its id starts with provider.id. These filters are not
    // memoized and run again on every recomposition.
    val providerChannels = viewModel.channels.filter { it.id.startsWith(provider.id) }
    val providerMovies = viewModel.movies.filter { it.id.startsWith(provider.id) }
    val providerSeries = viewModel.series.filter { it.id.startsWith(provider.id) }
    val providerGroups = viewModel.groups.filter { it.id.startsWith(provider.id) }
    // Counts keys of epgEntries, that is channels with cached guide data, not the number of
    // programme entries.
    val epgChannelCount = viewModel.epgEntries.keys.count { it.startsWith(provider.id) }
    // Takes the first alert whose providerID matches. It is null when this provider has never been
    // checked.
    val alert = viewModel.connectionAlerts.firstOrNull { it.providerID == provider.id }
    // Three states come from the same two tests as the label below, so color and text stay paired:
    // no alert gives dim white, hasIssue gives amber, and any other alert gives green.
    val statusColor = when { alert == null -> Color.White.copy(0.55f); alert.hasIssue -> Color(0xFFFFAD11); else -> Color(0xFF34EA7B) }
    val statusLabel = when { alert == null -> "Not checked"; alert.hasIssue -> "Needs attention"; else -> "Connected" }
    // Box stacks children in order, so the top bar Row declared after the Column is drawn above it
    // and the content scrolls underneath.
    Box(Modifier.fillMaxSize().background(Color.Black)) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 20.dp)) {
            // The 128dp gap keeps the header clear of the overlaid top bar when the scroll
            // position is at the top.
            Spacer(Modifier.height(128.dp))
            // The Open Source action records this provider as selected, switches the current
            // screen to Sources, and then closes this view through onBack.
            ProviderHero(
                entity = provider, statusLabel = statusLabel, statusColor = statusColor,
                isChecking = viewModel.isCheckingConnections, isRefreshing = viewModel.isLoading,
                onRefresh = { viewModel.checkAllConnections(listOf(provider), true) },
                onOpenSource = { viewModel.selectedProvider = provider; viewModel.currentScreen = AkiScreen.Sources; onBack() },
                onRefreshCatalog = { viewModel.refreshProvider(provider) }
            )
            Spacer(Modifier.height(14.dp))
            val refreshMessage = viewModel.providerRefreshMessage
            // The shared refresh message is shown only when its id matches this provider, so text
            // left from another provider's refresh does not appear here.
            if (viewModel.providerRefreshMessageID == provider.id && refreshMessage != null) {
                Text(refreshMessage, fontSize = 14.sp, color = Color.White)
            }
            // The four stats get equal weight(1f) shares of the row and are separated by 1dp
            // vertical dividers.
            RealMetricsCard {
                Row(Modifier.fillMaxWidth()) {
                    RealStat(Icons.Default.Tv, Color(0xFF34EA7B), providerChannels.size.toString(), "Channels", Modifier.weight(1f))
                    Divider(Modifier.height(56.dp).width(1.dp), color = Color.White.copy(0.08f))
                    RealStat(Icons.Default.Movie, Color(0xFF7B5EFF), providerMovies.size.toString(), "Movies", Modifier.weight(1f))
                    Divider(Modifier.height(56.dp).width(1.dp), color = Color.White.copy(0.08f))
                    RealStat(Icons.Default.Storage, Color(0xFF00C6FF), providerSeries.size.toString(), "Series", Modifier.weight(1f))
                    Divider(Modifier.height(56.dp).width(1.dp), color = Color.White.copy(0.08f))
                    RealStat(Icons.Default.CalendarToday, Color(0xFFFFAD2B), epgChannelCount.toString(), "EPG mapped", Modifier.weight(1f))
                }
            }
            Spacer(Modifier.height(14.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both cards take weight(1f), so the Catalog and Technical cards split the row
                // width evenly after the 12dp gap.
                RealMetricsCard(title = "Catalog", modifier = Modifier.weight(1f)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        RealRow(Icons.Default.Dns, "Groups", providerGroups.size.toString(), Color(0xFF00C6FF))
                        Divider(color = Color.White.copy(0.08f))
                        RealRow(Icons.Default.Cloud, "Cached EPG channels", epgChannelCount.toString(), Color(0xFFFFAD2B))
                        Divider(color = Color.White.copy(0.08f))
                        // A null lastRefreshedAt shows "Never". Otherwise the timestamp goes
                        // through formatShortDate.
                        RealRow(Icons.Default.Refresh, "Last refresh", provider.lastRefreshedAt?.let { formatShortDate(it) } ?: "Never", Color.White)
                    }
                }
                RealMetricsCard(title = "Technical", modifier = Modifier.weight(1f)) {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        RealRow(Icons.Default.SettingsInputComponent, "Source type", provider.sourceKind.uppercase(), Color(0xFF00C6FF))
                        Divider(color = Color.White.copy(0.08f))
                        RealRow(Icons.Default.Dns, "Endpoint", provider.endpoint, Color.White)
                        Divider(color = Color.White.copy(0.08f))
                        // Uses the alert's usageLabel when an alert exists, and falls back to
                        // statusLabel ("Not checked") when alert is null. Either way the value
                        // keeps statusColor.
                        RealRow(Icons.Default.Tv, "Connection", alert?.usageLabel ?: statusLabel, statusColor)
                    }
                }
            }
            Spacer(Modifier.height(40.dp))
        }
        // The top bar fades from nearly opaque black to transparent, so content scrolled beneath
        // it stays readable behind the Back button and title.
        Row(
            Modifier.fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(0.94f), Color.Black.copy(0.72f), Color.Transparent)))
                .padding(start = 20.dp, end = 20.dp, top = 54.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AkiTVActionButton("Back", icon = Icons.Default.ChevronLeft, onClick = onBack, modifier = Modifier.focusRequester(backFocus))
            // The two equal weighted spacers center the title in the space left over. The fixed
            // 58dp spacer after them reserves room on the right, across from Back.
            Spacer(Modifier.weight(1f))
            Text("Provider Insights", fontWeight = FontWeight.SemiBold, fontSize = 14.sp, color = Color.White)
            Spacer(Modifier.weight(1f))
            Spacer(Modifier.width(58.dp))
        }
    }
}

/**
 * Stateless header that reflects the flags it is given. The buttons sit in a horizontally
 * scrollable row so they can scroll instead of being clipped when space is narrow.
 */
@Composable
private fun ProviderHero(
    entity: ProviderEntity, statusLabel: String, statusColor: Color,
    isChecking: Boolean, isRefreshing: Boolean,
    onRefresh: () -> Unit, onOpenSource: () -> Unit, onRefreshCatalog: () -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(entity.name, fontWeight = FontWeight.Bold, fontSize = 24.sp, color = Color.White)
        Text("$statusLabel • ${entity.sourceKind.uppercase()}", fontSize = 14.sp, color = statusColor)
        Text(entity.endpoint, fontSize = 14.sp, color = Color.White.copy(0.70f), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row(Modifier.horizontalScroll(rememberScrollState()).padding(vertical = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each button is disabled and relabelled while its operation runs, which blocks
            // repeated starts. isRefreshing comes from the view model's isLoading, not from a
            // per-provider flag.
            AkiTVActionButton(if (isChecking) "Checking…" else "Check", icon = Icons.Default.Refresh, enabled = !isChecking, onClick = onRefresh)
            AkiTVActionButton("Open Source", icon = Icons.Default.SettingsInputComponent, onClick = onOpenSource)
            AkiTVActionButton(if (isRefreshing) "Refreshing…" else "Refresh", icon = Icons.Default.Refresh, enabled = !isRefreshing, onClick = onRefreshCatalog)
        }
    }
}

/**
 * The caller's modifier is applied before fillMaxWidth, so a weight passed in sets the slot and
 * the card fills it. A null title leaves out the heading row entirely.
 */
@Composable
private fun RealMetricsCard(title: String? = null, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(
        modifier = modifier.fillMaxWidth().background(Color.White.copy(0.04f), RoundedCornerShape(18.dp))
            .border(1.dp, Color.White.copy(0.08f), RoundedCornerShape(18.dp)).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        title?.let { Text(it, fontWeight = FontWeight.Bold, fontSize = 14.sp, color = Color.White) }
        content()
    }
}

/**
 * One centred column shows the icon, the bold value and the dimmer title. The modifier carries the
 * caller's weight so siblings share the width.
 */
@Composable
private fun RealStat(icon: ImageVector, tint: Color, value: String, title: String, modifier: Modifier = Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Icon(icon, null, Modifier.size(18.dp), tint)
        Text(value, fontWeight = FontWeight.Bold, fontSize = 12.sp, color = Color.White)
        Text(title, fontWeight = FontWeight.Medium, fontSize = 12.sp, color = Color.White.copy(0.7f))
    }
}

/**
 * The weighted spacer pushes the value to the right edge. The value is limited to one line with an
 * ellipsis, so a long endpoint is cut off.
 */
@Composable
private fun RealRow(icon: ImageVector, title: String, value: String, valueColor: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icon(icon, null, Modifier.size(13.dp), Color.White.copy(0.58f))
        Text(title, fontWeight = FontWeight.Medium, fontSize = 12.sp, color = Color.White.copy(0.7f))
        Spacer(Modifier.weight(1f))
        Text(value, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, color = valueColor, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Takes epoch milliseconds and formats them in the device's default time zone. Locale.US fixes
 * English month names and AM/PM, so a time of 15:05 renders as "3:05 PM" after the month and day.
 */
private fun formatShortDate(ms: Long): String = SimpleDateFormat("MMM d, h:mm a", Locale.US).format(Date(ms))
