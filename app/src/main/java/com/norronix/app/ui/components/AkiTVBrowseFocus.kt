package com.norronix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

/**
 * The id of the item focused last in a browse scope, and whether it is still to be focused again
 * after the scope came back.
 */
class BrowseFocusState(val lastItem: MutableState<String?>) {
    var restorePending = true
}

/**
 * Null outside AkiTVBrowseFocusScope, where akiTVBrowseFocus returns the modifier unchanged.
 */
private val LocalBrowseFocus = compositionLocalOf<BrowseFocusState?> { null }

@Composable
fun AkiTVBrowseFocusScope(content: @Composable () -> Unit) {
    // Saveable, so the last focused id survives recreation and can be restored afterwards.
    val lastItem = rememberSaveable { mutableStateOf<String?>(null) }
    val state = remember { BrowseFocusState(lastItem) }
    // Give the items two frames to restore focus, then stop waiting for a restore.
    LaunchedEffect(state) {
        withFrameNanos {}
        withFrameNanos {}
        state.restorePending = false
    }
    CompositionLocalProvider(LocalBrowseFocus provides state, content = content)
}

@Composable
fun Modifier.akiTVBrowseFocus(id: String): Modifier {
    val state = LocalBrowseFocus.current ?: return this
    // Keyed by id so a reused slot never keeps another item's requester.
    val requester = remember(id) { FocusRequester() }
    // Re-focus the item that was focused last once it is laid out.
    LaunchedEffect(id) {
        if (state.restorePending && state.lastItem.value == id) {
            withFrameNanos {}
            requester.requestFocus()
            state.restorePending = false
        }
    }
    return focusRequester(requester).onFocusChanged {
        // While a restore is pending, focus landing on any other item is ignored, so default
        // initial focus cannot overwrite the saved id.
        if (it.isFocused && (!state.restorePending || state.lastItem.value == id)) {
            state.lastItem.value = id
            state.restorePending = false
        }
    }
}
