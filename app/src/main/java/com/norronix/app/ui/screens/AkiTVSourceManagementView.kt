/*
 * Renders a TV-style screen for listing, adding, editing, checking and removing providers,
 * together with the form sheet, text field and summary cards it uses. The main screen keeps three
 * pieces of local state: whether the add sheet is open, the provider being edited and the provider
 * waiting for delete confirmation. Each one, when set, shows its own modal after the Scaffold.
 * Providers come from the view model's flow, and adding, updating, deleting and verifying all go
 * through view model calls, which receive helper objects built over that local state. After a
 * delete, a frame-delayed effect moves focus back to the Add button once the provider has left the
 * list.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.ProviderConnectionStatus
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVIconAction
import com.norronix.app.ui.components.AkiTVProviderModal
import com.norronix.app.ui.components.AkiTVRemoveProviderDialog
import com.norronix.app.ui.components.akiTVBrowseFocus

/**
 * Screen entry point. onProviderClick receives the tapped provider's entity, and onBack is wired
 * straight to the header's Back action.
 */
@Composable
fun AkiTVSourceManagementView(viewModel: AkiViewModel, onBack: () -> Unit, onProviderClick: (ProviderEntity) -> Unit) {
    // Kept as a MutableState object, not a delegate, so the same holder can be passed into
    // OpenAddSheet and HideAddSheet.
    val showAddSheet = remember { mutableStateOf(false) }
    // Passed as a holder to ProviderListContent and ClearEditingProvider, so code outside this
    // function can set or clear it. Non-null opens the edit sheet.
    val editingProvider = remember { mutableStateOf<ProviderEntity?>(null) }
    // Non-null shows the remove confirmation dialog for that provider.
    val deletingProvider = remember { mutableStateOf<ProviderEntity?>(null) }
    // Attached to the header's Add button and requested by the effect below after a removal.
    val addFocus = remember { FocusRequester() }
    // Set only in the remove dialog's onRemove. The effect below reads it and resets it to null.
    var removedProviderID by remember { mutableStateOf<String?>(null) }
    // Both the State object and a delegate are kept. The State goes to ProviderListContent, while
    // the delegate is read here for the effect key and the removal check.
    val providersState = viewModel.providers.collectAsState()
    val providers by providersState

    // Once a removed provider has left the list, return focus to the Add button.
    LaunchedEffect(providers.map { it.id }, removedProviderID) {
        // For example, after removing "p2" from [p1, p2, p3], the effect first runs with the old
        // list and does nothing. When the flow emits [p1, p3], the key changes, "p2" is missing,
        // and focus moves to Add.
        removedProviderID?.let { removedID ->
            if (providers.none { it.id == removedID }) {
                // Waiting one frame lets the list recompose without the removed card before focus
                // moves. Requesting focus in the same pass can land while the old layout is still
                // in place.
                withFrameNanos(IgnoreLongValue)
                // Must come after the frame wait above, so that focus is requested against the
                // layout without the removed card.
                addFocus.requestFocus()
                // Cleared so later list changes don't pull focus back to Add.
                removedProviderID = null
            }
        }
    }
    // The sheet opens only if the view model invokes the callback, so it can refuse the add.
    val openAdd: () -> Unit = {
        viewModel.tryAddProvider(OpenAddSheet(viewModel, showAddSheet))
    }
 
    // Black container and header keep the screen dark behind the transparent list area.
    Scaffold(
        containerColor = Color.Black,
        topBar = {
            Row(
                modifier = Modifier.fillMaxWidth().background(Color.Black).padding(horizontal = 32.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Back is the first item in the header row, so it sits to the left of the title.
                AkiTVIconAction("Back", Icons.Default.ChevronLeft, onBack)
                // Weight 1 lets the title column take all the width left over, which pushes the
                // Add button to the far right.
                Column(modifier = Modifier.weight(1f)) {
                    // The test tag gives UI tests a fixed handle on the title.
                    Text("Sources", modifier = Modifier.testTag("sources_management_title"), color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text("Manage your providers", color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                }
                // Goes through openAdd, the same path used by the list content, so the view model
                // decides both entry points.
                AkiTVActionButton("Add", onClick = openAdd, modifier = Modifier.focusRequester(addFocus), icon = Icons.Default.Add)
            }
        }
    ) { padding ->
        // Keyed by id so each card's menu state stays with its provider when the list changes.
        LazyColumn(
            contentPadding = PaddingValues(horizontal = 32.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            modifier = Modifier.fillMaxSize().padding(padding),
            content = ProviderListContent(viewModel, providersState, onProviderClick, editingProvider, deletingProvider, openAdd)
        )
    }

    // Add mode. The sheet gets a null provider, so its fields start empty apart from the method,
    // which starts as Xtream. Dismissing cancels verification before closing.
    if (showAddSheet.value) {
        AddProviderSheet(
            editingProvider = null,
            providerAddError = viewModel.providerAddError,
            isVerifyingProvider = viewModel.isVerifyingProvider,
            onDismiss = {
                viewModel.cancelProviderVerification()
                showAddSheet.value = false
            },
            onAdd = { name, kind, url, username, password ->
                viewModel.addProvider(name, kind, url, username, password, HideAddSheet(showAddSheet))
            }
        )
    }

    // A non-null provider opens the same sheet in edit mode. Dismissing it also cancels any
    // verification in flight.
    editingProvider.value?.let { provider ->
        AddProviderSheet(
            editingProvider = provider,
            providerAddError = viewModel.providerAddError,
            isVerifyingProvider = viewModel.isVerifyingProvider,
            onDismiss = {
                viewModel.cancelProviderVerification()
                editingProvider.value = null
            },
            onAdd = { name, kind, url, username, password ->
                viewModel.updateProviderAndRefresh(provider.copy(name = name, sourceKind = kind, endpoint = url, username = username, password = password, usernameHint = username), ClearEditingProvider(editingProvider))
            }
        )
    }

    // Dismiss only clears the pending provider. Remove first records the id, then deletes it, then
    // closes the dialog. The id must be set before the list changes, or the focus effect would
    // never see the removal.
    deletingProvider.value?.let { provider ->
        AkiTVRemoveProviderDialog(
            name = provider.name,
            onDismiss = { deletingProvider.value = null },
            onRemove = {
                removedProviderID = provider.id
                viewModel.deleteProvider(provider)
                deletingProvider.value = null
            }
        )
    }
}

/**
 * One provider entry: a full-width name button, then a row with the endpoint, a status line, a
 * Check button and a More button that opens an Edit/Delete menu. isChecking switches the Check
 * button into its loading state.
 */
@Composable
fun SourceCard(
    provider: ProviderEntity,
    status: ProviderConnectionStatus?,
    onClick: () -> Unit,
    onEdit: () -> Unit,
    onDelete: () -> Unit,
    onRefresh: () -> Unit,
    isChecking: Boolean = false
) {
    // Local to this card, so opening one card's menu leaves the others closed.
    val showMenu = remember { mutableStateOf(false) }
    // Given to the modal as its initial focus and also to SourceCardContent. The content has to
    // attach it to the Edit control for the initial focus to land there.
    val editFocus = remember { FocusRequester() }
    // No status means not checked yet and is shown muted. hasIssue wins over any other state.
    val validityColor = when {
        status == null -> Color.White.copy(alpha = 0.6f)
        // Amber for a status with an issue, green for any other checked status.
        status.hasIssue -> Color(0xFFFFAD11)
        else -> Color(0xFF34EA7B)
    }
    // Uses the same branches as the color, so the text and the tint always match, for example null
    // gives "Not checked" in muted white.
    val validityText = when {
        status == null -> "Not checked"
        status.hasIssue -> "Needs attention"
        else -> "Connected"
    }

    // Stacks the name button above the detail row, 8 dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // The browse-focus key is built from the provider id, so each card's main button gets its
        // own key, for example "provider:42".
        AkiTVActionButton(
            provider.name,
            modifier = Modifier.fillMaxWidth().akiTVBrowseFocus("provider:${provider.id}"),
            icon = Icons.Default.Dns,
            onClick = onClick
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // Long endpoints are cut to one line with an ellipsis so the row keeps its height.
                Text(provider.endpoint, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The usage label is appended only when present, for example "Connected • label".
                Text("${validityText}${status?.usageLabel?.let { " • $it" } ?: ""}", color = validityColor, fontSize = 12.sp)
            }
            // While isChecking is true the label reads "Checking" and the button shows loading.
            // onRefresh is still the click handler.
            AkiTVActionButton(if (isChecking) "Checking" else "Check", onClick = onRefresh, icon = Icons.Default.Refresh, loading = isChecking)
            // The card's name is part of the description, so each card's More button can be told
            // apart.
            AkiTVIconAction("More actions for ${provider.name}", Icons.Default.MoreHoriz, { showMenu.value = true })
        }
    }
    // Drawn after the card's column, so the menu shows as a modal over the screen rather than
    // inside the list row.
    if (showMenu.value) {
        // The modal starts focus on Edit.
        AkiTVProviderModal(onDismiss = CloseMenuAction(showMenu), initialFocus = editFocus) {
            // widthIn caps the constraint first, then fillMaxWidth takes 75% of it. With 1000 dp
            // available the panel is 330 dp, and with 400 dp it is 300 dp.
            Surface(modifier = Modifier.widthIn(max = 440.dp).fillMaxWidth(0.75f), shape = RoundedCornerShape(20.dp), color = AkiTVFocusStyle.surface) {
                SourceCardContent(provider, onEdit, editFocus, onDelete, showMenu)
            }
        }
    }
}

/**
 * Full-width Add button with its own browse-focus key, "add-provider", separate from the provider
 * keys.
 */
@Composable
fun AddProviderCard(onClick: () -> Unit) {
    AkiTVActionButton("Add New Provider", modifier = Modifier.fillMaxWidth().akiTVBrowseFocus("add-provider"), icon = Icons.Default.Add, onClick = onClick)
}

/**
 * One form for both add and edit, chosen by whether editingProvider is null. onAdd receives name,
 * kind, url, username and password in that order. The two nullable slots are username and
 * password, but the callers shown pass them straight through.
 */
@Composable
fun AddProviderSheet(
    editingProvider: ProviderEntity? = null,
    providerAddError: String? = null,
    isVerifyingProvider: Boolean = false,
    onDismiss: () -> Unit,
    onAdd: (String, String, String, String?, String?) -> Unit
) {
    // A new provider starts as Xtream.
    val connectionMethod = rememberSaveable { mutableStateOf(editingProvider?.sourceKind ?: "xtream") }
    // Initial values are read only on first composition. rememberSaveable has no key here, so a
    // different editingProvider passed to the same instance would not refill the fields.
    val name = rememberSaveable { mutableStateOf(editingProvider?.name.orEmpty()) }
    // The endpoint text becomes the provider's endpoint on save, for both add and edit.
    val endpoint = rememberSaveable { mutableStateOf(editingProvider?.endpoint.orEmpty()) }
    // Prefers the stored username and falls back to the hint, then to empty.
    val username = rememberSaveable { mutableStateOf(editingProvider?.username ?: editingProvider?.usernameHint.orEmpty()) }
    // Unlike the other fields, the password uses plain remember. It is not saved with the instance
    // state and comes back empty, or as the stored password, after recreation.
    val password = remember { mutableStateOf(editingProvider?.password.orEmpty()) }
    // Starting focus for the sheet, because the modal receives it as initialFocus.
    val closeFocus = remember { FocusRequester() }
    // Also the target used by requestProviderFocus, which receives it along with submitFocus.
    val nameFocus = remember { FocusRequester() }
    val endpointFocus = remember { FocusRequester() }
    val usernameFocus = remember { FocusRequester() }
    val passwordFocus = remember { FocusRequester() }
    // Save and Cancel are the two focus targets for finishEditing, chosen by isFormValid.
    val submitFocus = remember { FocusRequester() }
    val cancelFocus = remember { FocusRequester() }
    // Keyed on method and error, so the details toggle closes again whenever a new error arrives
    // or the method changes.
    val showErrorDetails = remember(connectionMethod.value, providerAddError) { mutableStateOf(false) }

    // Only "xtream" and "stalker" ask for a username. Any other method leaves the username
    // optional.
    val requiresUsername = connectionMethod.value == "xtream" || connectionMethod.value == "stalker"
    // Xtream needs a username and a password. Stalker needs a username only. Any other kind needs
    // just a name and a URL. Blank means empty or whitespace only.
    val isFormValid = name.value.isNotBlank() && endpoint.value.isNotBlank() && (!requiresUsername || username.value.isNotBlank()) && (connectionMethod.value != "xtream" || password.value.isNotBlank())
    // Everything inside is modal content, so onDismiss here is the same callback the Cancel and
    // close controls receive.
    AkiTVProviderModal(onDismiss = onDismiss, initialFocus = closeFocus) {
        // Read inside the modal content and shared with finishEditing and the content builder.
        val keyboardController = LocalSoftwareKeyboardController.current
        // Hides the keyboard and parks focus on Save when the form can be submitted, otherwise on
        // Cancel.
        val finishEditing: () -> Unit = AddProviderFinishEditing(keyboardController, isFormValid, submitFocus, cancelFocus)
        // After a failed verification, move focus to where the user can act on it.
        LaunchedEffect(providerAddError, isVerifyingProvider) {
            // isFormValid is read when the effect starts but is not a key, so a change in validity
            // alone does not rerun this.
            requestProviderFocus(providerAddError, isVerifyingProvider, isFormValid, submitFocus, nameFocus)
        }
        // imePadding shrinks the space by the keyboard height, so the centered form stays above
        // the on-screen keyboard.
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().imePadding().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            // All arguments are positional and several have the same type, such as the seven
            // FocusRequesters, so reordering them still compiles but swaps the focus wiring. The
            // builder is invoked with the BoxWithConstraints scope as its receiver.
            AddProviderSheetContent(
                editingProvider, keyboardController, onDismiss, closeFocus, requiresUsername, providerAddError,
                isVerifyingProvider, connectionMethod, nameFocus, name, endpointFocus, finishEditing, endpoint,
                usernameFocus, username, passwordFocus, password, showErrorDetails, cancelFocus, onAdd, submitFocus,
                isFormValid
            ).invoke(this)
        }
    }
}

/**
 * Single-line outlined field with TV focus colors. A secure field always uses the password
 * keyboard, whatever keyboardType is passed, and it gets a show/hide toggle beside it. Done hides
 * the keyboard before onAction runs, and Next only runs onAction.
 */
@Composable
fun StyledTextField(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    isSecure: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Next,
    onAction: () -> Unit = NoOpTextFieldAction,
    enabled: Boolean = true,
    textFontSize: TextUnit = 14.sp,
    containerModifier: Modifier = Modifier,
    onValueChange: (String) -> Unit
) {
    // Each secure field starts hidden and keeps its own visibility.
    var passwordVisible by remember { mutableStateOf(false) }
    // Can be null when no software keyboard controller is available, which is why each use is
    // null-safe.
    val keyboardController = LocalSoftwareKeyboardController.current
    Row(
        modifier = containerModifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // modifier goes on the text field and containerModifier on the surrounding row. The weight
        // lets the field fill the row next to the optional toggle.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            label = {
                Text(label, fontSize = 12.sp)
            },
            modifier = modifier.weight(1f),
            singleLine = true,
            textStyle = TextStyle(color = Color.White, fontSize = textFontSize),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = AkiTVFocusStyle.cyan,
                unfocusedBorderColor = AkiTVFocusStyle.mutedBorder,
                focusedContainerColor = AkiTVFocusStyle.focusedSurface,
                unfocusedContainerColor = AkiTVFocusStyle.surface,
                focusedLabelColor = Color.White,
                unfocusedLabelColor = Color.White.copy(alpha = 0.7f),
                cursorColor = AkiTVFocusStyle.cyan
            ),
            visualTransformation = if (isSecure && !passwordVisible) PasswordVisualTransformation() else VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = if (isSecure) KeyboardType.Password else keyboardType, imeAction = imeAction),
            keyboardActions = KeyboardActions(
                onDone = { keyboardController?.hide(); onAction() },
                onNext = { onAction() }
            ),
            enabled = enabled
        )
        // Hides the keyboard before switching visibility, so the toggle never leaves the keyboard
        // open over the field. It follows the field's enabled state.
        if (isSecure) {
            AkiTVIconAction(
                if (passwordVisible) "Hide password" else "Show password",
                if (passwordVisible) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                { keyboardController?.hide(); passwordVisible = !passwordVisible },
                enabled = enabled
            )
        }
    }
}

/**
 * Summary bar with total, connected and issue counts. total comes from the caller, not from
 * statuses.size, so it can count providers that have no status yet.
 */
@Composable
fun SourcesOverviewCard(total: Int, statuses: List<ProviderConnectionStatus>, isChecking: Boolean) {
    // A reachable but full provider is not counted as connected. Connected and issues need not add
    // up to the total.
    val connected = statuses.count { it.isReachable && !it.isFull }
    // Counts every status with hasIssue, regardless of whether it is reachable or full.
    val issues = statuses.count { it.hasIssue }
    // Clip and border use the same 18 dp shape, so the gradient and the outline share corners.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(
                Brush.horizontalGradient(
                    listOf(
                        Color(0xFF071A36).copy(alpha = 0.92f),
                        Color(0xFF111827).copy(alpha = 0.86f),
                        Color(0xFF071A36).copy(alpha = 0.72f)
                    )
                )
            )
            .border(1.dp, Color(0xFF00C6FF).copy(alpha = 0.22f), RoundedCornerShape(18.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.Top
    ) {
        // Always shows the number passed in, even while checking.
        MetricItem("Total", total.toString(), Color(0xFF795FFF))
        // Connected shows an ellipsis while checking, since counts from an unfinished check are
        // partial.
        MetricItem("Connected", if (isChecking) "…" else connected.toString(), Color(0xFF34EA7B))
        // A dash appears only when nothing has been checked and no check is running. Otherwise the
        // count, zero included, is shown.
        MetricItem("Issues", if (statuses.isEmpty() && !isChecking) "—" else issues.toString(), Color(0xFFFFAD11))
    }
}

/**
 * One metric: a small tinted dot and the bold value in a row, with a muted label below.
 */
@Composable
fun MetricItem(label: String, value: String, tint: Color) {
    // Centers the label under the value row.
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            // The 3 dp dot carries the metric's color, since the value text itself is always
            // white.
            Box(modifier = Modifier.size(3.dp).background(tint, CircleShape))
            Spacer(Modifier.width(3.dp))
            Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        // Dimmer and smaller than the value, so the number stands out.
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}
