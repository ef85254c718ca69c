/*
 * Builds the account screen from view-model state plus local UI state. It collects providers and
 * settings, reads the plan and licence fields straight from the view model, and fetches the device
 * ID once. Buttons do not act on their own: they open overlays. openModal selects one simple modal
 * for the device ID, the device count or the licence link, and three boolean states drive the
 * licence-key, unlink and offset dialogs. All overlays are drawn after the main column, so they
 * appear on top of it.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.DeviceIdentityManager
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVProviderModal

/**
 * The Account screen: this device's ID, the plan, the licence link (status, Link, Unlink, the
 * backend's device count and the web link), the guide offset of the primary source, and Upgrade.
 */
@Composable
fun AkiTVAccountView(viewModel: AkiViewModel) {
    val context = LocalContext.current
    // remember without keys runs the lookup once while this screen stays composed, not on every
    // recomposition.
    val deviceId = remember { DeviceIdentityManager.getOrCreateDeviceID(context) }
    val providers by viewModel.providers.collectAsState()
    // Settings are kept as State and read through value. If they name no existing provider, the
    // first one is used, and with no providers the offset card and dialog are skipped entirely.
    val settings = viewModel.settings.collectAsState()
    // The primary source is the one the settings name, else the first one.
    val primaryProvider = providers.firstOrNull { it.id == settings.value?.primaryProviderID } ?: providers.firstOrNull()
    // null means no modal is open, and holding a single value means only one modal can be open at
    // a time.
    var openModal by remember { mutableStateOf<AndroidTVAccountModal?>(null) }
    // One shared setter is handed to the action objects, so each of them can only choose which
    // modal opens.
    val onOpenModal: (AndroidTVAccountModal) -> Unit = { openModal = it }
    val showLicenseDialog = remember { mutableStateOf(false) }
    val showUnlinkDialog = remember { mutableStateOf(false) }
    val showOffsetDialog = remember { mutableStateOf(false) }
    // A null key selects the unlinked layout of the licence card below.
    val licenseKey = viewModel.activeLicenseKey

    Column(
        modifier = Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("Account", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        // Premium is checked before loading. So if isPremium is already true while the plan is
        // still loading, the title reads as active, not as checking.
        AccountCard(
            title = if (viewModel.isPremium) "NorroNix Pro is active" else if (viewModel.isPremiumLoading) "Checking your plan…" else "Free plan",
            detail = "Device ID: $deviceId",
        ) {
            AkiTVActionButton("Show Device ID", OpenDeviceIdModalAction(onOpenModal), icon = Icons.Default.Tv)
            // Upgrade shows whenever the plan is not premium, including while it is still loading.
            if (!viewModel.isPremium) AkiTVActionButton("Upgrade", AccountSummaryShowPaywall(viewModel), icon = Icons.Default.Star)
        }
        AccountCard(
            title = if (licenseKey != null) "License $licenseKey" else "No license linked",
            detail = viewModel.licenseActionMessage ?: "Link a NorroNix Pro license key to this device.",
        ) {
            if (licenseKey == null) {
                // This button is disabled while the licence status is loading, so a key cannot be
                // entered mid-check.
                AkiTVActionButton("Enter License Key", { showLicenseDialog.value = true }, icon = Icons.Default.Key, enabled = !viewModel.isLicenseStatusLoading)
            } else {
                // The Unlink action receives the dialog flag, so the dialog controls what actually
                // happens.
                AkiTVActionButton("Unlink", AccountSummaryUnlinkAction(viewModel, showUnlinkDialog), icon = Icons.Default.LinkOff, destructive = true)
                AkiTVActionButton("Devices", OpenBackendDevicesModalAction(onOpenModal), icon = Icons.Default.Devices)
            }
            // Get a License is shown whether or not a key is linked.
            AkiTVActionButton("Get a License", OpenLicenseLinkModalAction(onOpenModal), icon = Icons.Default.QrCode)
        }
        primaryProvider?.let { provider ->
            val offset = provider.epgTimeShiftHours
            // Zero and positive offsets get an explicit plus sign, while negative ones keep the
            // minus from their own string form.
            AccountCard(title = "Guide offset: ${if (offset >= 0) "+" else ""}$offset hours", detail = provider.name) {
                AkiTVActionButton("Adjust Offset", OpenOffsetDialogAction(showOffsetDialog), icon = Icons.Default.Schedule)
            }
        }
    }

    // This is drawn after the column, so the modal sits on top of the screen.
    openModal?.let { modal ->
        val close = remember(modal) { FocusRequester() }
        val dismiss = { openModal = null }
        // The same dismiss serves as the modal's dismiss and as every Close button, and both clear
        // openModal.
        AkiTVProviderModal(dismiss, close) {
            Surface(modifier = Modifier.widthIn(max = 480.dp), shape = RoundedCornerShape(20.dp), color = AkiTVFocusStyle.surface) {
                when (modal) {
                    // The link content is built and then invoked. remember generates the QR bitmap
                    // once while this branch stays composed, rather than on every recomposition.
                    AndroidTVAccountModal.LicenseLink ->
                        AccountLinkDialogContent("Get NorroNix Pro", remember { qrCodeBitmap(SUBSCRIBE_WEB_URL) }, SUBSCRIBE_WEB_URL, dismiss, close).invoke()
                    else -> Column(modifier = Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // The count may be null, and then the text reads "Unknown number of
                        // devices use this license."
                        val devices = viewModel.activeLicenseDeviceCount
                        // This else covers every modal except LicenseLink: DeviceID shows the ID,
                        // and any other modal shows the device count.
                        Text(if (modal == AndroidTVAccountModal.DeviceID) "Device ID" else "Linked devices", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        Text(
                            if (modal == AndroidTVAccountModal.DeviceID) deviceId else "${devices ?: "Unknown number of"} devices use this license.",
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                        // Attaching close here makes this Close button the modal's initial focus
                        // target.
                        AkiTVActionButton("Close", dismiss, Modifier.focusRequester(close), Icons.Default.Close)
                    }
                }
            }
        }
    }
    // Each of these two dialogs resets its own flag when dismissed.
    if (showLicenseDialog.value) AkiTVLicenseKeyDialog(viewModel, onDismiss = { showLicenseDialog.value = false })
    if (showUnlinkDialog.value) AccountUnlinkDialog(viewModel, onDismiss = { showUnlinkDialog.value = false })
    // The dialog also needs a primary provider. If the list empties while the flag is set, the
    // dialog disappears but the flag stays true, so it reappears once a provider exists again.
    if (showOffsetDialog.value && primaryProvider != null) {
        // Both the name and the starting offset come from the primary provider as of the current
        // composition.
        AccountOffsetDialog(
            providerName = primaryProvider.name,
            initialOffset = primaryProvider.epgTimeShiftHours,
            onDismiss = CloseOffsetDialogAction(showOffsetDialog),
            onApply = EpgOffsetChangeAction(viewModel, primaryProvider, showOffsetDialog),
        )
    }
}

/**
 * A card with a bold title and a dimmer detail line, with its actions laid out in a single Row 12
 * dp apart.
 */
@Composable
private fun AccountCard(title: String, detail: String, actions: @Composable () -> Unit) {
    Surface(color = AkiTVFocusStyle.surface, shape = RoundedCornerShape(12.dp)) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            Text(detail, color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) { actions() }
        }
    }
}
