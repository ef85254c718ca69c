/*
 * Builds a TV settings screen in Jetpack Compose: a header, a refresh status card and one card per
 * SettingsPanel entry. Choosing a card stores that panel in saveable state. SettingsPanelModal
 * then wraps the matching content composable in a shared dialog frame, and dismissing clears the
 * state again. The content composables read AkiViewModel state, either flows collected with
 * collectAsState or plain properties, and write back through view-model methods or by assigning
 * currentScreen. ToggleRow, InfoRow and SettingsNote are shared row builders that give every panel
 * the same layout.
 */
package com.norronix.app.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.semantics.toggleableState
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.BuildConfig
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVIconAction
import com.norronix.app.ui.components.AkiTVProviderModal
import com.norronix.app.ui.components.akiTVActionFocus
import com.norronix.app.ui.components.akiTVBrowseFocus

@Composable
fun AkiTVSettingsView(viewModel: AkiViewModel) {
    // Null means no modal is open. Using rememberSaveable keeps the open panel across
    // configuration changes and activity recreation, not just across recompositions.
    var activePanel by rememberSaveable { mutableStateOf<SettingsPanel?>(null) }
    // Collecting the flow as state makes this screen recompose whenever the provider list changes,
    // so the source count stays current.
    val providers by viewModel.providers.collectAsState()

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Settings",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            // Navigation works by assigning currentScreen directly. The focus key
            // "settings:account" is fixed, while the panel cards derive their keys from the panel
            // name.
            AkiTVIconAction(
                label = "Account",
                icon = Icons.Default.Person,
                onClick = { viewModel.currentScreen = AkiScreen.Account },
                modifier = Modifier.akiTVBrowseFocus("settings:account"),
            )
        }
        Text("Configure your streaming experience.", color = Color.White.copy(alpha = 0.70f), fontSize = 12.sp)

        // The guide counts as loading during a foreground EPG load and also during a background
        // sync, so the card shows activity in either case.
        RefreshStatusCard(
            providerCount = providers.size,
            catalogLoading = viewModel.isLoading,
            guideLoading = viewModel.isEPGLoading || viewModel.isEPGSyncingInBackground,
        )

        // Cards follow the declaration order of the SettingsPanel entries. A click only records
        // the panel; the modal below reacts to that state change.
        SettingsPanel.entries.forEach { panel ->
            SettingsCard(panel = panel, onClick = { activePanel = panel })
        }
    }

    // The modal is composed only while a panel is selected. Its onDismiss sets activePanel back to
    // null, which removes it from composition on the next recomposition.
    activePanel?.let { panel ->
        SettingsPanelModal(
            panel = panel,
            onDismiss = { activePanel = null },
            viewModel = viewModel,
        )
    }
}

/**
 * Stateless status display, so the caller decides which loading flags count as catalog and which
 * as guide work.
 */
@Composable
fun RefreshStatusCard(
    providerCount: Int,
    catalogLoading: Boolean,
    guideLoading: Boolean,
) {
    Surface(
        color = AkiTVFocusStyle.surface,
        shape = RoundedCornerShape(12.dp),
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            Text("$providerCount configured sources", color = Color.White, fontSize = 14.sp)
            // The when branches are checked in order, so catalog loading wins. With catalogLoading
            // = true and guideLoading = true the text reads "Refreshing library…", and the guide
            // message appears only once the catalog is done.
            Text(
                text = when {
                    catalogLoading -> "Refreshing library…"
                    guideLoading -> "Loading guide…"
                    else -> "Open Sources to review or refresh your library."
                },
                color = Color.White.copy(alpha = 0.70f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // No progress value is passed, so the bar is indeterminate. It shows while either kind
            // of loading is active.
            if (catalogLoading || guideLoading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                    color = AkiTVFocusStyle.cyan,
                )
            }
        }
    }
}

/**
 * One tappable, focusable row for a panel. Its browse-focus key is built from the enum name, for
 * example "settings:Playback", so each card gets a distinct key as long as entry names differ.
 */
@Composable
fun SettingsCard(
    panel: SettingsPanel,
    onClick: () -> Unit,
) {
    AkiTVFocusWrapper(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .akiTVBrowseFocus("settings:${panel.name}")
            .akiTVActionFocus(),
        onClick = onClick,
        focusedScale = 1.02f,
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The contentDescription is null because the title text beside the icon already names
            // the panel.
            Icon(
                imageVector = panel.icon,
                contentDescription = null,
                tint = AkiTVFocusStyle.cyan,
                modifier = Modifier.size(20.dp),
            )
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    panel.title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    panel.subtitle,
                    color = Color.White.copy(alpha = 0.70f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            Icon(
                Icons.Default.ChevronRight,
                contentDescription = null,
                tint = Color.White,
                modifier = Modifier.size(20.dp),
            )
        }
    }
}

/**
 * Shared frame for every panel modal: a title bar with a Close button above a scrolling body that
 * the caller fills.
 */
@Composable
fun SettingsPanelDialog(
    panel: SettingsPanel,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The FocusRequester is remembered so the same instance survives recomposition. It is handed
    // to the modal as initialFocus and also attached to the Close button, so both refer to one
    // focus target.
    val close = remember { FocusRequester() }

    AkiTVProviderModal(
        onDismiss = onDismiss,
        initialFocus = close,
    ) {
        // Width is 92% of the available space but never more than 900dp. Height is 88%, which
        // leaves the body a bounded area to scroll in.
        Surface(
            modifier = Modifier
                .widthIn(max = 900.dp)
                .fillMaxWidth(0.92f)
                .fillMaxHeight(0.88f),
            color = AkiTVFocusStyle.surface,
            shape = RoundedCornerShape(24.dp),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        panel.title,
                        modifier = Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    AkiTVActionButton(
                        label = "Close",
                        onClick = onDismiss,
                        icon = Icons.Default.Close,
                        modifier = Modifier
                            .focusRequester(close)
                            .akiTVBrowseFocus("settings:${panel.name}:close"),
                    )
                }

                // weight(1f) gives the body whatever height the header leaves over. verticalScroll
                // needs that bounded height to scroll at all. Because padding comes after the
                // scroll modifier, the padding scrolls together with the content.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The content lambda runs in ColumnScope, so panel composables emit their rows
                    // straight into this column with 8dp spacing and need no wrapping layout.
                    content()
                }
            }
        }
    }
}

@Composable
fun SettingsPanelModal(
    panel: SettingsPanel,
    onDismiss: () -> Unit,
    viewModel: AkiViewModel,
) {
    // The modal is closed before navigating, so it does not stay open over the Sources screen.
    // selectedProvider is cleared so Sources opens with no provider selected.
    val openSources = {
        onDismiss()
        viewModel.selectedProvider = null
        viewModel.currentScreen = AkiScreen.Sources
    }

    SettingsPanelDialog(
        panel = panel,
        onDismiss = onDismiss,
    ) {
        // Panels without a branch here fall to else and get an empty body inside the frame.
        when (panel) {
            SettingsPanel.ProviderSources -> ProviderSourcesContent(viewModel, onManageSources = openSources)
            SettingsPanel.Playback -> PlaybackContent(viewModel)
            // Like openSources, this closes the modal first and then switches to the Live screen.
            SettingsPanel.EPG -> EPGContent(
                viewModel,
                onOpenGuide = {
                    onDismiss()
                    viewModel.currentScreen = AkiScreen.Live
                },
            )
            SettingsPanel.Networking -> NetworkingContent(viewModel)
            SettingsPanel.Diagnostics -> DiagnosticsContent(viewModel)
            SettingsPanel.App -> AppSettingsContent()
            else -> Unit
        }
    }
}

/**
 * Lists each provider by name, with its sourceKind upper-cased as the value column. A note
 * replaces the list when there are no providers.
 */
@Composable
fun ProviderSourcesContent(
    viewModel: AkiViewModel,
    onManageSources: () -> Unit,
) {
    val providers by viewModel.providers.collectAsState()

    AkiTVActionButton(
        label = "Manage All Sources",
        onClick = onManageSources,
        icon = Icons.Default.Dns,
        modifier = Modifier.fillMaxWidth(),
    )
    Text("Configured Providers", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    providers.forEach { provider ->
        InfoRow(label = provider.name, value = provider.sourceKind.uppercase())
    }
    if (providers.isEmpty()) {
        SettingsNote("No sources are configured. Add a source to start watching.")
    }
}

@Composable
fun PlaybackContent(viewModel: AkiViewModel) {
    // The toggle shows the collected flow value. Its change handler is a method reference to the
    // player session setter, so the displayed state changes only after the flow emits the new
    // value.
    val subtitleAutoLoad by viewModel.playerSession.subtitleAutoLoad.collectAsState()
    ToggleRow(
        title = "Subtitles Auto-load",
        subtitle = "Automatically select a detected subtitle track",
        checked = subtitleAutoLoad,
        onCheckedChange = viewModel.playerSession::setSubtitleAutoLoad,
    )
    // This is a fixed label. No audio output setting is read or written here.
    InfoRow(label = "Audio output", value = "System default")
    SettingsNote("Choose available audio and subtitle tracks in the player during playback.")
}

@Composable
fun EPGContent(
    viewModel: AkiViewModel,
    onOpenGuide: () -> Unit,
) {
    val providers by viewModel.providers.collectAsState()

    SettingsNote("Guide data loads as you browse channel categories in Live TV. Adjust each provider's timing below if its programs are shifted.")
    // The button is disabled while no channels are loaded, so the guide cannot be opened empty
    // from this panel.
    AkiTVActionButton(
        label = "Open Live TV Guide",
        onClick = onOpenGuide,
        icon = Icons.Default.CalendarToday,
        modifier = Modifier.fillMaxWidth(),
        enabled = viewModel.channels.isNotEmpty(),
    )
    Text("Provider Time Offset", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
    // The displayed hours come from provider.epgTimeShiftHours. After updateEPGOffset is called
    // with the provider id and the new value, the control updates only when the providers flow
    // emits the changed provider.
    providers.forEach { provider ->
        SettingsOffsetControl(
            providerName = provider.name,
            hours = provider.epgTimeShiftHours,
            onChange = { viewModel.updateEPGOffset(provider.id, it) },
        )
    }
    if (providers.isEmpty()) SettingsNote("Add a source before adjusting guide timing.")
}

/**
 * Stateless stepper: it never stores hours itself and only reports the next value through
 * onChange. Example: hours = 12 disables Increase, and hours = -12 disables Decrease. If hours
 * arrived as 15, Increase would be disabled and Decrease would send (15 - 1).coerceIn(-12, 12) =
 * 12.
 */
@Composable
fun SettingsOffsetControl(
    providerName: String,
    hours: Int,
    onChange: (Int) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(providerName, color = Color.White, fontSize = 14.sp)
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Offsets are kept within -12..+12 hours.
            AkiTVIconAction(
                label = "Decrease offset for $providerName",
                icon = Icons.Default.Remove,
                onClick = { onChange((hours - 1).coerceIn(-12, 12)) },
                enabled = hours > -12,
            )
            // The plus sign is added only for zero and positive values, since negative numbers
            // already print their minus. Examples: 3 shows "+3 hours", 0 shows "+0 hours" and -5
            // shows "-5 hours".
            Text(
                "${if (hours >= 0) "+" else ""}$hours hours",
                modifier = Modifier.weight(1f),
                color = AkiTVFocusStyle.cyan,
                fontSize = 14.sp,
            )
            // The enabled check and the coerceIn clamp both apply. The button is disabled at the
            // upper bound, and any click that does happen still cannot send a value above 12.
            AkiTVIconAction(
                label = "Increase offset for $providerName",
                icon = Icons.Default.Add,
                onClick = { onChange((hours + 1).coerceIn(-12, 12)) },
                enabled = hours < 12,
            )
        }
    }
}

@Composable
fun NetworkingContent(viewModel: AkiViewModel) {
    SettingsNote("Check whether your configured providers can be reached. If a stream fails, review its endpoint and credentials in Sources.")
    ProviderCheckAction(viewModel)
}

/**
 * Shared by the Networking and Diagnostics panels, so both show the same button, message and
 * per-provider results.
 */
@Composable
fun ProviderCheckAction(viewModel: AkiViewModel) {
    val providers by viewModel.providers.collectAsState()

    // The click passes the provider list as it stands at that moment, with showResultsModal =
    // false. The loading flag is bound to isCheckingConnections for as long as the check runs.
    AkiTVActionButton(
        label = "Check Provider Connections",
        onClick = { viewModel.checkAllConnections(providers, showResultsModal = false) },
        icon = Icons.Default.NetworkCheck,
        modifier = Modifier.fillMaxWidth(),
        enabled = providers.isNotEmpty(),
        loading = viewModel.isCheckingConnections,
    )
    // The view model's message appears only when it is non-null.
    viewModel.connectionCheckMessage?.let { SettingsNote(it) }
    if (providers.isEmpty()) SettingsNote("No providers are configured to check.")
    // Results stay hidden while a check is running, so stale lines from the previous run are not
    // shown next to the spinner.
    if (!viewModel.isCheckingConnections) {
        // Only show results for providers that are still configured.
        viewModel.connectionAlerts
            .filter { status -> providers.any { it.id == status.providerID } }
            .forEach { status ->
                InfoRow(
                    label = status.providerName,
                    value = if (status.isReachable) "Reachable at last check" else "Unreachable at last check",
                )
                // A status line gets a note only when its message has non-blank text. Empty or
                // whitespace-only messages add nothing.
                status.message.takeIf(String::isNotBlank)?.let { SettingsNote(it) }
            }
    }
}

/**
 * The counts are the sizes of the lists currently held in the view model, so they reflect what has
 * been loaded and not what a provider offers.
 */
@Composable
fun DiagnosticsContent(viewModel: AkiViewModel) {
    ProviderCheckAction(viewModel)
    InfoRow("Cached channels", viewModel.channels.size.toString())
    InfoRow("Cached movies", viewModel.movies.size.toString())
    InfoRow("Cached series", viewModel.series.size.toString())
    SettingsNote("These counts describe the loaded library. A reachable provider does not guarantee that every stream will play.")
}

@Composable
fun AppSettingsContent() {
    val context = LocalContext.current
    // Keyed on context, so the package lookup runs once per context instead of on every
    // recomposition. runCatching turns any lookup failure into null, which the rows below show as
    // "Unknown".
    val info = remember(context) {
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    }
    // longVersionCode only exists from API 28 (P). Older devices use the int versionCode widened
    // to Long. When info is null, build is null too, and the row reads "Unknown (Build Unknown)".
    val build = info?.let { if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else it.versionCode.toLong() }
    InfoRow("Version", "${info?.versionName ?: "Unknown"} (Build ${build ?: "Unknown"})")
    InfoRow("Build type", BuildConfig.BUILD_TYPE)
    InfoRow("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
    InfoRow("Android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
    SettingsNote("To clear all application data, use your device's Android app settings. This removes local sources and preferences.")
}

/**
 * The whole row is the click target, and a click reports !checked to the caller. The row keeps no
 * state of its own, so the switch flips only when the caller passes the new checked value back in.
 */
@Composable
fun ToggleRow(
    title: String,
    subtitle: String,
    checked: Boolean,
    enabled: Boolean = true,
    onCheckedChange: (Boolean) -> Unit,
) {
    AkiTVFocusWrapper(
        modifier = Modifier
            .fillMaxWidth()
            .akiTVActionFocus()
            .semantics {
                toggleableState = if (checked) ToggleableState.On else ToggleableState.Off
                stateDescription = if (checked) "On" else "Off"
            },
        onClick = { onCheckedChange(!checked) },
        focusedScale = 1.0f,
        enabled = enabled,
        role = Role.Switch,
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Text(subtitle, color = Color.White.copy(alpha = 0.70f), fontSize = 12.sp)
            }
            // onCheckedChange = null leaves the Switch as a display only, so a press is handled
            // once by the row and never toggled twice.
            Switch(
                checked = checked,
                onCheckedChange = null,
                enabled = enabled,
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = AkiTVFocusStyle.cyan,
                ),
            )
        }
    }
}

/**
 * Label and value each take half the width through equal weights. Long text wraps inside its own
 * half instead of pushing the other column aside.
 */
@Composable
fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            label,
            modifier = Modifier.weight(1f),
            color = Color.White.copy(alpha = 0.70f),
            fontSize = 12.sp,
        )
        Text(
            value,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Secondary-text helper with the same dimmed colour and size as the other subtitles on this
 * screen, so notes look the same in every panel.
 */
@Composable
fun SettingsNote(text: String) {
    Text(text, color = Color.White.copy(alpha = 0.70f), fontSize = 12.sp)
}
