/*
 * Lays out the add or edit provider sheet as a header with a close action, a scrollable middle
 * with a kind selector, text fields and an optional error panel, and a fixed row of cancel and
 * submit buttons. AddProviderSheetContent reads the space offered by its BoxWithConstraints
 * caller, sizes a Surface and hands every value to AddProviderSheetFields, adding only the
 * twoColumns flag. All field text, the selected kind and the details toggle live in MutableState
 * objects owned by the caller, so edits made here are written straight back to the caller. Click
 * and focus handlers are built inside remember blocks keyed on their inputs, so one instance is
 * reused across recompositions until a key changes. The field composables chain focus through
 * shared FocusRequesters, and the last field's IME action calls finishEditing.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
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
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVIconAction
import kotlinx.coroutines.launch

/**
 * Renders the add/edit provider sheet. All state and focus requesters come from the caller; this
 * class only sizes the sheet and passes them on.
 */
internal class AddProviderSheetContent(
    private val editingProvider: ProviderEntity?,
    private val keyboard: SoftwareKeyboardController?,
    private val onDismiss: () -> Unit,
    private val closeFocus: FocusRequester,
    private val requiresCredentials: Boolean,
    private val providerAddError: String?,
    private val isVerifyingProvider: Boolean,
    private val selectedKind: MutableState<String>,
    private val nameFocus: FocusRequester,
    private val name: MutableState<String>,
    private val urlFocus: FocusRequester,
    private val finishEditing: () -> Unit,
    private val url: MutableState<String>,
    private val userFocus: FocusRequester,
    private val user: MutableState<String>,
    private val passFocus: FocusRequester,
    private val pass: MutableState<String>,
    private val showErrorDetails: MutableState<Boolean>,
    private val cancelFocus: FocusRequester,
    private val onAdd: (String, String, String, String, String) -> Unit,
    private val submitFocus: FocusRequester,
    private val valid: Boolean,
) {
    /**
     * Must be called from inside a BoxWithConstraints, because maxWidth and maxHeight come from
     * that scope's measured constraints. A resize of the box recomputes both the width and the
     * column choice on the next composition.
     */
    @Composable
    operator fun invoke(scope: BoxWithConstraintsScope) {
        // Sheet takes 68% of the available width, capped at 640dp; wide sheets use two columns
        val sheetWidth = minOf(scope.maxWidth * 0.68f, 640.dp)
        // Example: maxWidth 800dp gives 544dp, so two columns. 700dp gives 476dp, so one column.
        // 1000dp gives 680dp, capped to 640dp. The switch happens at about 736dp.
        val twoColumns = sheetWidth >= 500.dp
        // Height is capped at the smaller of the available height and 440dp. With both elevations
        // at zero, only the fill colour and the muted border outline the sheet.
        Surface(
            modifier = Modifier
                .width(sheetWidth)
                .heightIn(max = minOf(scope.maxHeight, 440.dp))
                .testTag("provider_dialog"),
            shape = RoundedCornerShape(24.dp),
            color = Color(0xFF07101F),
            tonalElevation = 0.dp,
            shadowElevation = 0.dp,
            border = androidx.compose.foundation.BorderStroke(1.dp, AkiTVFocusStyle.mutedBorder)
        ) {
            // twoColumns is the only value worked out here. Every other argument is passed through
            // unchanged, in constructor order.
            AddProviderSheetFields(
                editingProvider,
                keyboard,
                onDismiss,
                closeFocus,
                twoColumns,
                requiresCredentials,
                providerAddError,
                isVerifyingProvider,
                selectedKind,
                nameFocus,
                name,
                urlFocus,
                finishEditing,
                url,
                userFocus,
                user,
                passFocus,
                pass,
                showErrorDetails,
                cancelFocus,
                onAdd,
                submitFocus,
                valid,
            )
        }
    }
}

/**
 * Add/edit form for a provider. All values, errors and focus requesters are hoisted, so this
 * composable holds only scroll and details-focus state. A null editingProvider means adding rather
 * than editing.
 */
@Composable
internal fun AddProviderSheetFields(
    editingProvider: ProviderEntity?,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    closeFocus: FocusRequester,
    twoColumns: Boolean,
    requiresCredentials: Boolean,
    providerAddError: String?,
    isVerifyingProvider: Boolean,
    selectedKindState: MutableState<String>,
    nameFocus: FocusRequester,
    nameState: MutableState<String>,
    urlFocus: FocusRequester,
    finishEditing: () -> Unit,
    urlState: MutableState<String>,
    usernameFocus: FocusRequester,
    usernameState: MutableState<String>,
    passwordFocus: FocusRequester,
    passwordState: MutableState<String>,
    showErrorDetailsState: MutableState<Boolean>,
    cancelFocus: FocusRequester,
    onAdd: (name: String, kind: String, url: String, username: String, password: String) -> Unit,
    submitFocus: FocusRequester,
    isValid: Boolean,
) {
    // Reading through property delegates subscribes this composable to each State, so any write to
    // these holders, here or in the caller, recomposes the form with the new text.
    val selectedKind by selectedKindState
    val name by nameState
    val url by urlState
    val username by usernameState
    val password by passwordState
    val showErrorDetails by showErrorDetailsState
    // Writes go to the hoisted holders and not to local copies, so the caller sees each keystroke
    // at once. These lambdas are rebuilt on every composition.
    val onNameChange: (String) -> Unit = { nameState.value = it }
    val onUrlChange: (String) -> Unit = { urlState.value = it }
    val onUsernameChange: (String) -> Unit = { usernameState.value = it }
    val onPasswordChange: (String) -> Unit = { passwordState.value = it }
    // Remembered here, so the form keeps its scroll position while the fields recompose on each
    // keystroke.
    val formScroll = rememberScrollState()

    // The header and the action row sit outside the scrolling column, so they stay in place
    // however long the form grows.
    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes weight 1f, which pushes the close action to the end of the row.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (editingProvider == null) "Add Provider" else "Edit Provider",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                modifier = Modifier.weight(1f),
            )
            // closeFocus is attached here, so a caller requesting it lands on this close action.
            AkiTVIconAction(
                label = "Close",
                icon = Icons.Default.Close,
                onClick = remember(keyboard, onDismiss) { HideKeyboardAndDismiss(keyboard, onDismiss) },
                modifier = Modifier.focusRequester(closeFocus),
            )
        }
        // weight with fill false lets this column shrink below its content when the sheet reaches
        // its height cap, leaving room for the action row. On a short form it takes only the
        // height it needs, and on a long one it scrolls instead of pushing the buttons off the
        // sheet.
        Column(
            modifier = Modifier
                .weight(1f, false)
                .verticalScroll(formScroll),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // These kind keys are the strings compared with selectedKind here and in the field
            // composables. A renamed key silently falls back to the default labels and to unmasked
            // passwords.
            val kindOptions = listOf(
                "xtream" to "Xtream",
                "m3u" to "M3U",
                "xmltv" to "XMLTV",
                "stalker" to "Stalker",
            )
            // Four options at 104dp plus three 8dp gaps need 440dp. In a one-column sheet of
            // 476dp, the 20dp padding on each side leaves 436dp, so the row scrolls by 4dp. In a
            // 544dp sheet it fits without scrolling.
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                // The option list is fixed, so each remember call keeps the same position from one
                // composition to the next. Its keys rebuild the handler only if the kind string or
                // the State holder changes.
                for ((kind, label) in kindOptions) {
                    // Selection is disabled while a verification runs, so the kind cannot change
                    // under a request in progress. focusedScale 1f keeps these fixed-width chips
                    // the same size when focused.
                    AkiTVFocusWrapper(
                        onClick = remember(kind, selectedKindState) { SelectProviderKind(kind, selectedKindState) },
                        focusedScale = 1f,
                        enabled = !isVerifyingProvider,
                        modifier = Modifier
                            .width(104.dp)
                            .heightIn(min = 44.dp),
                        content = { focused -> KindRowContent(kind, label, selectedKindState).invoke(this, focused) },
                    )
                }
            }

            // Both layouts use the same focus requesters, so the IME chain is the same in either
            // layout: name, URL, then username and password.
            if (twoColumns) {
                // Both fields take weight 1f, so they split the row equally after the 12dp gap.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The weight modifier is passed as the container modifier, so it sizes the
                    // field's container within the row.
                    ProviderNameField(
                        name = name,
                        onNameChange = onNameChange,
                        enabled = !isVerifyingProvider,
                        modifier = Modifier.weight(1f),
                        nameFocus = nameFocus,
                        urlFocus = urlFocus,
                    )
                    ProviderUrlField(
                        url = url,
                        onUrlChange = onUrlChange,
                        enabled = !isVerifyingProvider,
                        modifier = Modifier.weight(1f),
                        selectedKind = selectedKind,
                        requiresCredentials = requiresCredentials,
                        urlFocus = urlFocus,
                        usernameFocus = usernameFocus,
                        onDone = finishEditing,
                    )
                }

                // The credential fields are composed only when required. Their focus requesters
                // have no target otherwise.
                if (requiresCredentials) {
                    // Same equal split as the row above, so the username and password line up
                    // under the name and URL.
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Its IME action moves focus to passwordFocus, which is attached to the
                        // password field next to it in this row.
                        ProviderUsernameField(
                            username = username,
                            onUsernameChange = onUsernameChange,
                            enabled = !isVerifyingProvider,
                            modifier = Modifier.weight(1f),
                            selectedKind = selectedKind,
                            usernameFocus = usernameFocus,
                            passwordFocus = passwordFocus,
                        )
                        ProviderPasswordField(
                            password = password,
                            onPasswordChange = onPasswordChange,
                            enabled = !isVerifyingProvider,
                            modifier = Modifier.weight(1f),
                            selectedKind = selectedKind,
                            passwordFocus = passwordFocus,
                            onDone = finishEditing,
                        )
                    }
                }
            } else {
                // No modifier is passed in this layout, so each field's container gets the default
                // Modifier.
                ProviderNameField(
                    name = name,
                    onNameChange = onNameChange,
                    enabled = !isVerifyingProvider,
                    nameFocus = nameFocus,
                    urlFocus = urlFocus,
                )

                ProviderUrlField(
                    url = url,
                    onUrlChange = onUrlChange,
                    enabled = !isVerifyingProvider,
                    selectedKind = selectedKind,
                    requiresCredentials = requiresCredentials,
                    urlFocus = urlFocus,
                    usernameFocus = usernameFocus,
                    onDone = finishEditing,
                )

                // The same rule as the two-column branch: the credential fields, and the targets
                // for usernameFocus and passwordFocus, exist only while credentials are required.
                if (requiresCredentials) {
                    ProviderUsernameField(
                        username = username,
                        onUsernameChange = onUsernameChange,
                        enabled = !isVerifyingProvider,
                        selectedKind = selectedKind,
                        usernameFocus = usernameFocus,
                        passwordFocus = passwordFocus,
                    )

                    ProviderPasswordField(
                        password = password,
                        onPasswordChange = onPasswordChange,
                        enabled = !isVerifyingProvider,
                        selectedKind = selectedKind,
                        passwordFocus = passwordFocus,
                        onDone = finishEditing,
                    )
                }
            }

            // Only a short "Connection failed" banner shows by default. The raw error text appears
            // only after the details toggle.
            if (providerAddError != null) {
                // The test tag lets UI tests find the banner only when an error is present,
                // because the whole block is skipped on a null error.
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = Color(0xFF321725),
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("provider_error"),
                ) {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // A null contentDescription keeps the icon out of accessibility readouts;
                        // the text beside it carries the message.
                        Icon(Icons.Default.Warning, contentDescription = null, tint = Color.Red)
                        Spacer(Modifier.width(8.dp))
                        Text("Connection failed", color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }

                // The label and the icon both follow showErrorDetails, so one press flips the
                // text, the arrow and the panel below together.
                AkiTVActionButton(
                    label = if (showErrorDetails) "Hide details" else "View details",
                    onClick = remember(showErrorDetailsState) { ToggleErrorDetails(showErrorDetailsState) },
                    icon = if (showErrorDetails) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                )
                // The details panel is composed only while the toggle is on. The error text can be
                // long, so it gets its own bounded, scrollable box.
                if (showErrorDetails) {
                    // These values are remembered inside the showErrorDetails branch. Hiding and
                    // reopening the details resets the scroll position and the focus flag.
                    val detailsScroll = rememberScrollState()
                    // The scope belongs to this branch's composition, so coroutines launched from
                    // it are cancelled when the details are hidden.
                    val coroutineScope = rememberCoroutineScope()
                    // Holds whether the details box has focus. It drives only the border colour,
                    // cyan when focused and muted otherwise.
                    val detailsFocused = remember { mutableStateOf(false) }
                    // The density is read from the composition, so the step below follows the
                    // screen the sheet is drawn on.
                    val density = LocalDensity.current
                    // One D-pad press scrolls 48dp, converted to pixels for the current density.
                    // At density 2.0 that is 96px, half of the 96dp maximum height of the box.
                    val pageStepPx = with(density) { 48.dp.toPx() }
                    // Modifier order matters here. The focus observer and the key handler sit
                    // before focusable so they see that node's focus and its keys. verticalScroll
                    // comes after heightIn, so the text scrolls inside the 96dp box, and the
                    // padding comes after the scroll, so it moves with the text.
                    Text(
                        text = providerAddError,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 96.dp)
                            .border(
                                width = 1.dp,
                                color = if (detailsFocused.value) AkiTVFocusStyle.cyan else AkiTVFocusStyle.mutedBorder,
                                shape = RoundedCornerShape(8.dp),
                            )
                            .onFocusChanged(DetailsFocusTracker(detailsFocused))
                            // D-pad up/down scrolls the details text by a fixed step while it can
                            // scroll that way; at either end focus navigation takes the key.
                            .onPreviewKeyEvent(DetailsKeyScrollHandler(detailsScroll, coroutineScope, pageStepPx))
                            .focusable()
                            .verticalScroll(detailsScroll)
                            .padding(10.dp)
                            .testTag("provider_error_details"),
                    )
                }
            }
        }

        // Both buttons take weight 1f, so cancel and submit each get half the width after the 12dp
        // gap.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("provider_actions"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // cancelFocus is attached here, so the caller can move focus to cancel, for example
            // after the last field.
            AkiTVActionButton(
                label = "Cancel",
                onClick = remember(keyboard, onDismiss) { HideKeyboardAndCancel(keyboard, onDismiss) },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(cancelFocus),
                icon = Icons.Default.Close,
            )

            // Order matters: an active verification outranks a previous error, and the error
            // outranks the add/edit wording.
            val verifyLabel = when {
                // Shown for as long as the caller reports a verification in progress, whether
                // adding or editing.
                isVerifyingProvider -> "Connecting…"
                // With no verification running, any earlier error turns the button into a retry
                // for both add and edit.
                providerAddError != null -> "Retry connection"
                // A null editingProvider is the add case, matching the title in the header.
                editingProvider == null -> "Connect Source"
                else -> "Save Changes"
            }
            // Disabled unless the form is valid and no verification is running, so a second submit
            // cannot start while one is pending. loading follows the same verifying flag.
            AkiTVActionButton(
                label = verifyLabel,
                // The keyboard is hidden before onAdd, so the loading state is visible while
                // connecting.
                onClick = remember(keyboard, onAdd) {
                    // The State holders are passed in place of the strings read above.
                    HideKeyboardAndAddProvider(keyboard, onAdd, nameState, selectedKindState, urlState, usernameState, passwordState)
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(submitFocus),
                enabled = isValid && !isVerifyingProvider,
                icon = Icons.Default.Link,
                loading = isVerifyingProvider,
            )
        }
    }
}

/**
 * The name field's IME action moves focus to the URL field. No imeAction is given, so the text
 * field's default applies.
 */
@Composable
private fun ProviderNameField(
	name: String,
	onNameChange: (String) -> Unit,
	enabled: Boolean,
	modifier: Modifier = Modifier,
	nameFocus: FocusRequester,
	urlFocus: FocusRequester,
) {
	// The focus requester goes on the text field itself, while the caller's modifier, such as the
	// row weight, goes on the container.
	StyledTextField(
		label = "Display name",
		value = name,
		onValueChange = onNameChange,
		modifier = Modifier.focusRequester(nameFocus),
		onAction = { urlFocus.requestFocus() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

/**
 * The URL field ends the chain when no credentials are needed. For example, with
 * requiresCredentials false the key shows Done and runs onDone; with it true the key shows Next
 * and moves to the username.
 */
@Composable
private fun ProviderUrlField(
	url: String,
	onUrlChange: (String) -> Unit,
	enabled: Boolean,
	modifier: Modifier = Modifier,
	selectedKind: String,
	requiresCredentials: Boolean,
	urlFocus: FocusRequester,
	usernameFocus: FocusRequester,
	onDone: () -> Unit,
) {
	// Any kind other than xmltv and stalker, including xtream and m3u, gets the generic label.
	val label = when (selectedKind) {
		"xmltv" -> "XMLTV URL"
		"stalker" -> "Stalker portal URL"
		else -> "Server or playlist URL"
	}
	// imeAction and onAction both test requiresCredentials, so the key the user sees always
	// matches what pressing it does. The Uri keyboard type applies to every kind.
	StyledTextField(
		label = label,
		value = url,
		onValueChange = onUrlChange,
		modifier = Modifier.focusRequester(urlFocus),
		keyboardType = KeyboardType.Uri,
		imeAction = if (requiresCredentials) ImeAction.Next else ImeAction.Done,
		onAction = { if (requiresCredentials) usernameFocus.requestFocus() else onDone() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

/**
 * The username field's IME action always moves to the password field, which is composed in the
 * same requiresCredentials branch.
 */
@Composable
private fun ProviderUsernameField(
	username: String,
	onUsernameChange: (String) -> Unit,
	enabled: Boolean,
	modifier: Modifier = Modifier,
	selectedKind: String,
	usernameFocus: FocusRequester,
	passwordFocus: FocusRequester,
) {
	// For Stalker, the username slot holds the MAC address and the password slot the optional
	// token.
	StyledTextField(
		label = if (selectedKind == "stalker") "MAC address" else "Username",
		value = username,
		onValueChange = onUsernameChange,
		modifier = Modifier.focusRequester(usernameFocus),
		onAction = { passwordFocus.requestFocus() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

/**
 * The password field always shows Done and hands its IME action to onDone, which is the
 * finishEditing passed by the form.
 */
@Composable
private fun ProviderPasswordField(
	password: String,
	onPasswordChange: (String) -> Unit,
	enabled: Boolean,
	modifier: Modifier = Modifier,
	selectedKind: String,
	passwordFocus: FocusRequester,
	onDone: () -> Unit,
) {
	// Masking is applied only when the kind is exactly "xtream". For "stalker" the token shows as
	// plain text, and so does any other kind that reaches this field.
	StyledTextField(
		label = if (selectedKind == "stalker") "Token / PIN (optional)" else "Password",
		value = password,
		onValueChange = onPasswordChange,
		modifier = Modifier.focusRequester(passwordFocus),
		isSecure = selectedKind == "xtream",
		imeAction = ImeAction.Done,
		onAction = onDone,
		enabled = enabled,
		containerModifier = modifier,
	)
}
