/*
 * Builds TV action controls and a modal dialog that gives focus back to the control that opened
 * it. AkiTVFocusReturnScope shares one FocusReturnState with its content, and each button or icon
 * action records itself as that state's opener whenever it gains focus. AkiTVProviderModal saves
 * the opener at its first composition and moves focus to its initial requester after one frame.
 * When the modal is removed, it uses the outer scope's coroutine scope to refocus that opener.
 * Without an enclosing scope, no control records itself and focus is not returned. The
 * remove-provider dialog is one use of the modal.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Defaults to null, so controls and modals composed outside any AkiTVFocusReturnScope skip focus
 * tracking entirely.
 */
private val LocalFocusReturn = compositionLocalOf<FocusReturnState?> { null }

/**
 * The last action control that held focus in a focus-return scope, and that scope's coroutine
 * scope, which outlives a modal opened inside it.
 */
class FocusReturnState(val scope: CoroutineScope) {
    /**
     * The most recently focused action control wins, because each focus gain overwrites this
     * value.
     */
    var opener: FocusRequester? = null
}

/**
 * When true, action controls are drawn without their surface; the default false keeps it on.
 */
val LocalAkiTVTransparentControls = staticCompositionLocalOf { false }

/**
 * The state is remembered with the scope, so it lives as long as this call site stays composed,
 * and nested scopes shadow outer ones for their content.
 */
@Composable
fun AkiTVFocusReturnScope(content: @Composable () -> Unit) {
    val scope = rememberCoroutineScope()
    val state = remember { FocusReturnState(scope) }
    CompositionLocalProvider(LocalFocusReturn provides state) { content() }
}

@Composable
fun Modifier.akiTVActionFocus(): Modifier {
    // With no scope present, the modifier is returned as is, without a focus requester attached.
    val state = LocalFocusReturn.current ?: return this
    // Remembered so the requester stored in the opener stays the one attached to this control
    // across recompositions.
    val requester = remember { FocusRequester() }
    return focusRequester(requester).onFocusChanged {
        if (it.isFocused) {
            state.opener = requester
        }
    }
}

@Composable
fun AkiTVActionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: ImageVector? = null,
    enabled: Boolean = true,
    loading: Boolean = false,
    destructive: Boolean = false
) {
    // The caller's modifier comes first, so a focusRequester passed in, such as the Cancel
    // button's, sits alongside the one added here.
    AkiTVFocusWrapper(
        modifier = modifier.akiTVActionFocus().heightIn(min = 44.dp),
        onClick = onClick,
        focusedScale = 1.025f,
        enabled = enabled,
        loading = loading,
        brandedSurface = !LocalAkiTVTransparentControls.current
    ) { _ ->
        Row(
            modifier = Modifier
                .align(Alignment.Center)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The destructive red tints the icon and label, but the loading spinner below always
            // stays white.
            val color = if (destructive) Color(0xFFFF6170) else Color.White
            // Loading takes priority over the icon; with neither, only the label is shown.
            when {
                loading -> CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = Color.White,
                    strokeWidth = 2.dp
                )
                icon != null -> Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = color
                )
            }
            Text(
                text = label,
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

@Composable
fun AkiTVIconAction(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    AkiTVFocusWrapper(
        modifier = modifier.akiTVActionFocus().size(44.dp),
        onClick = onClick,
        shape = CircleShape,
        enabled = enabled,
        brandedSurface = !LocalAkiTVTransparentControls.current
    ) { _ ->
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The label becomes the content description because this control shows no visible
            // text.
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier.size(20.dp),
                tint = Color.White
            )
        }
    }
}

@Composable
fun AkiTVProviderModal(
    onDismiss: () -> Unit,
    initialFocus: FocusRequester,
    dismissOnBackPress: Boolean = true,
    content: @Composable () -> Unit
) {
    val focusState = LocalFocusReturn.current
    // Captured once, before the modal's own controls can take focus, so later focus changes do not
    // alter the return target.
    val opener = remember { focusState?.opener }
    DisposableEffect(Unit) {
        onDispose {
            // Return focus to the control that opened the modal once the next frame is drawn.
            focusState?.scope?.launch {
                // Waits one frame so the dialog is gone before the opener is asked to take focus.
                withFrameNanos { }
                // requestFocus throws if the opener's control has left the composition, and that
                // failure is ignored.
                runCatching { opener?.requestFocus() }
            }
        }
    }
    // Outside clicks never dismiss the dialog, and without the platform default width the content
    // sets its own size.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            dismissOnBackPress = dismissOnBackPress,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false
        )
    ) {
        // A fresh scope here makes controls inside the dialog record to their own state, leaving
        // the outer opener untouched.
        AkiTVFocusReturnScope {
        LaunchedEffect(Unit) {
            // The frame wait lets initialFocus attach to its control before it is asked to take
            // focus.
            withFrameNanos { }
            initialFocus.requestFocus()
        }
        content()
        }
    }
}

@Composable
fun AkiTVRemoveProviderDialog(
    name: String,
    onDismiss: () -> Unit,
    onRemove: () -> Unit
) {
    // Given to the modal as initial focus, so Cancel rather than Remove is focused first.
    val cancelFocus = remember { FocusRequester() }
    AkiTVProviderModal(onDismiss, cancelFocus) {
        // Width is 80% of the available space, capped at 520dp: 1000dp available gives 520dp,
        // while 500dp gives 400dp.
        Surface(
            modifier = Modifier.widthIn(max = 520.dp).fillMaxWidth(0.8f),
            shape = RoundedCornerShape(20.dp),
            color = AkiTVFocusStyle.surface
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp)
            ) {
                Text("Remove provider?", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(
                    "This removes $name and its cached catalog from this device.",
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 14.sp
                )
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    AkiTVActionButton("Cancel", onDismiss, Modifier.focusRequester(cancelFocus), icon = Icons.Default.Close)
                    // Remove only calls onRemove, so the caller must stop composing this dialog
                    // for it to close.
                    AkiTVActionButton("Remove", onRemove, icon = Icons.Default.Delete, destructive = true)
                }
            }
        }
    }
}
