package com.norronix.app.ui.screens

import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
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
 * Add/edit form for a provider. All values, errors and focus requesters are hoisted, so this
 * composable holds only scroll and details-focus state. A null editingProvider means adding rather
 * than editing.
 */
@Composable
internal fun AddProviderSheetContent(
    editingProvider: ProviderEntity?,
    keyboard: SoftwareKeyboardController?,
    onDismiss: () -> Unit,
    onAdd: (name: String, kind: String, url: String, username: String, password: String) -> Unit,
    isVerifyingProvider: Boolean,
    providerAddError: String?,
    twoColumns: Boolean,
    selectedKind: String,
    onKindChange: (String) -> Unit,
    name: String,
    onNameChange: (String) -> Unit,
    url: String,
    onUrlChange: (String) -> Unit,
    username: String,
    onUsernameChange: (String) -> Unit,
    password: String,
    onPasswordChange: (String) -> Unit,
    showErrorDetails: Boolean,
    onShowErrorDetailsChange: (Boolean) -> Unit,
    requiresCredentials: Boolean,
    isValid: Boolean,
    finishEditing: () -> Unit,
    closeFocus: FocusRequester,
    nameFocus: FocusRequester,
    urlFocus: FocusRequester,
    username_focus: FocusRequester,
    password_focus: FocusRequester,
    cancelFocus: FocusRequester,
    submitFocus: FocusRequester,
) {
    val form_scroll = rememberScrollState()
    // Same requester as submitFocus, so callers can focus the submit button through submitFocus.
    val addFocus = submitFocus

    Column(
        modifier = Modifier.padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = if (editingProvider == null) "Add Provider" else "Edit Provider",
                color = Color.White,
                fontWeight = FontWeight.Bold,
                fontSize = 22.sp,
                modifier = Modifier.weight(1f),
            )
            AkiTVIconAction(
                label = "Close",
                icon = Icons.Default.Close,
                onClick = remember(keyboard, onDismiss) {
                    {
                        keyboard?.hide()
                        onDismiss()
                    }
                },
                modifier = Modifier.focusRequester(closeFocus),
            )
        }
        Column(
            modifier = Modifier
                .weight(1f, false)
                .verticalScroll(form_scroll),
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
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
                modifier = Modifier.horizontalScroll(rememberScrollState()),
            ) {
                for ((kind, label) in kindOptions) {
                    AkiTVFocusWrapper(
                        onClick = remember(kind, onKindChange) { { onKindChange(kind) } },
                        focusedScale = 1f,
                        enabled = !isVerifyingProvider,
                        modifier = Modifier
                            .width(104.dp)
                            .heightIn(min = 44.dp),
                        content = { _ ->
                            Text(
                                text = label,
                                color = if (selectedKind == kind) AkiTVFocusStyle.Cyan else Color.White,
                                textAlign = TextAlign.Center,
                                maxLines = 1,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 14.dp, vertical = 11.dp),
                            )
                        },
                    )
                }
            }

            // Both layouts use the same focus requesters, so the IME chain is the same in either
            // layout: name, URL, then username and password.
            if (twoColumns) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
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
                        usernameFocus = username_focus,
                        onDone = finishEditing,
                    )
                }

                // The credential fields are composed only when required. Their focus requesters
                // have no target otherwise.
                if (requiresCredentials) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        ProviderUsernameField(
                            username = username,
                            onUsernameChange = onUsernameChange,
                            enabled = !isVerifyingProvider,
                            modifier = Modifier.weight(1f),
                            selectedKind = selectedKind,
                            usernameFocus = username_focus,
                            passwordFocus = password_focus,
                        )
                        ProviderPasswordField(
                            password = password,
                            onPasswordChange = onPasswordChange,
                            enabled = !isVerifyingProvider,
                            modifier = Modifier.weight(1f),
                            selectedKind = selectedKind,
                            passwordFocus = password_focus,
                            onDone = finishEditing,
                        )
                    }
                }
            } else {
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
                    usernameFocus = username_focus,
                    onDone = finishEditing,
                )

                if (requiresCredentials) {
                    ProviderUsernameField(
                        username = username,
                        onUsernameChange = onUsernameChange,
                        enabled = !isVerifyingProvider,
                        selectedKind = selectedKind,
                        usernameFocus = username_focus,
                        passwordFocus = password_focus,
                    )

                    ProviderPasswordField(
                        password = password,
                        onPasswordChange = onPasswordChange,
                        enabled = !isVerifyingProvider,
                        selectedKind = selectedKind,
                        passwordFocus = password_focus,
                        onDone = finishEditing,
                    )
                }
            }

            // Only a short "Connection failed" banner shows by default. The raw error text appears
            // only after the details toggle.
            if (providerAddError != null) {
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
                        Icon(Icons.Default.Warning, contentDescription = null, tint = Color.Red)
                        Spacer(Modifier.width(8.dp))
                        Text("Connection failed", color = Color.White, fontWeight = FontWeight.SemiBold)
                    }
                }

                AkiTVActionButton(
                    label = if (showErrorDetails) "Hide details" else "View details",
                    onClick = remember(showErrorDetails, onShowErrorDetailsChange) {
                        { onShowErrorDetailsChange(!showErrorDetails) }
                    },
                    icon = if (showErrorDetails) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                )
                if (showErrorDetails) {
                    // These values are remembered inside the showErrorDetails branch. Hiding and
                    // reopening the details resets the scroll position and the focus flag.
                    val detailsScroll = rememberScrollState()
                    val coroutineScope = rememberCoroutineScope()
                    var detailsFocused by remember { mutableStateOf(false) }
                    val density = LocalDensity.current
                    // One D-pad press scrolls 48dp, converted to pixels for the current density.
                    // At density 2.0 that is 96px, half of the 96dp maximum height of the box.
                    val pageStepPx = with(density) { 48.dp.toPx() }
                    Text(
                        text = providerAddError,
                        color = Color.White.copy(alpha = 0.8f),
                        fontSize = 12.sp,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 96.dp)
                            .border(
                                width = 1.dp,
                                color = if (detailsFocused) AkiTVFocusStyle.Cyan else AkiTVFocusStyle.MutedBorder,
                                shape = RoundedCornerShape(8.dp),
                            )
                            .onFocusChanged { focusState -> detailsFocused = focusState.isFocused }
                            .onPreviewKeyEvent { keyEvent ->
                                // D-pad up/down scrolls the details text by a fixed step.
                                val delta = when (keyEvent.key) {
                                    // Up and Down are consumed on both key-down and key-up and
                                    // scroll only on key-down, so while this box has focus they
                                    // never move focus out of it. All other keys return false and
                                    // keep their normal focus behaviour.
                                    Key.DirectionUp -> -pageStepPx
                                    Key.DirectionDown -> pageStepPx
                                    else -> return@onPreviewKeyEvent false
                                }
                                if (keyEvent.type == KeyEventType.KeyDown) {
                                    // scrollBy suspends, so it runs in the remembered composition
                                    // scope. Each key-down, including auto-repeats, launches its
                                    // own scroll.
                                    coroutineScope.launch { detailsScroll.scrollBy(delta) }
                                }
                                true
                            }
                            .focusable()
                            .verticalScroll(detailsScroll)
                            .padding(10.dp)
                            .testTag("provider_error_details"),
                    )
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("provider_actions"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            AkiTVActionButton(
                label = "Cancel",
                onClick = remember(keyboard, onDismiss) {
                    {
                        keyboard?.hide()
                        onDismiss()
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(cancelFocus),
                icon = Icons.Default.Close,
            )

            // Order matters: an active verification outranks a previous error, and the error
            // outranks the add/edit wording.
            val verifyLabel = when {
                isVerifyingProvider -> "Connecting…"
                providerAddError != null -> "Retry connection"
                editingProvider == null -> "Connect Source"
                else -> "Save Changes"
            }
            AkiTVActionButton(
                label = verifyLabel,
                onClick = remember(keyboard, onAdd, name, selectedKind, url, username, password) {
                    {
                        // The keyboard is hidden before onAdd, so the loading state is visible
                        // while connecting.
                        keyboard?.hide()
                        onAdd(name, selectedKind, url, username, password)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(addFocus),
                enabled = isValid && !isVerifyingProvider,
                icon = Icons.Default.Link,
                loading = isVerifyingProvider,
            )
        }
    }
}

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
		onImeAction = { urlFocus.requestFocus() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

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
	StyledTextField(
		label = label,
		value = url,
		onValueChange = onUrlChange,
		modifier = Modifier.focusRequester(urlFocus),
		keyboardType = KeyboardType.Uri,
		imeAction = if (requiresCredentials) ImeAction.Next else ImeAction.Done,
		onImeAction = { if (requiresCredentials) usernameFocus.requestFocus() else onDone() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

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
		onImeAction = { passwordFocus.requestFocus() },
		enabled = enabled,
		containerModifier = modifier,
	)
}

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
	StyledTextField(
		label = if (selectedKind == "stalker") "Token / PIN (optional)" else "Password",
		value = password,
		onValueChange = onPasswordChange,
		modifier = Modifier.focusRequester(passwordFocus),
		password = selectedKind == "xtream",
		imeAction = ImeAction.Done,
		onImeAction = onDone,
		enabled = enabled,
		containerModifier = modifier,
	)
}
