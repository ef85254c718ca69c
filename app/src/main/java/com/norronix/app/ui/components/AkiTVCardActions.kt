/*
 * Shows a card's long-press action menu on a TV screen: a title, then Play, optional View Details,
 * a favorite toggle, optional Remove from Continue Watching, and Cancel. The caller fills an
 * AkiTVCardActions with the labels and callbacks, and AkiTVCardActionsMenu shows them in a modal
 * with Play focused first. Every action button calls onDismiss before its action. A preview key
 * handler on the menu surface consumes select-key events whose press began outside the menu, so
 * the release of the press that opened it cannot trigger a button.
 */
package com.norronix.app.ui.components

import android.view.KeyEvent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The default is a lambda that ignores both strings, so code outside any provider still gets a
 * callable that does nothing.
 */
val LocalAkiTVCardActions: ProvidableCompositionLocal<(String, String) -> Unit> =
    staticCompositionLocalOf { { _, _ -> } }

/**
 * Leaving details or remove null hides that button in the menu.
 */
data class AkiTVCardActions(
    val title: String,
    val playLabel: String,
    val isFavorite: Boolean,
    val play: () -> Unit,
    val toggleFavorite: () -> Unit,
    val details: (() -> Unit)? = null,
    val remove: (() -> Unit)? = null
)

@Composable
fun AkiTVCardActionsMenu(
    actions: AkiTVCardActions,
    onDismiss: () -> Unit
) {
    /**
     * The same requester goes to the modal as its initial focus and onto the Play button, so Play
     * takes focus when the menu opens.
     */
    val firstFocus = remember { FocusRequester() }
    /**
     * Becomes true only when a fresh select key-down reaches the menu, and is reset on every other
     * select action.
     */
    var selectStartedInMenu by remember { mutableStateOf(false) }

    AkiTVProviderModal(onDismiss = onDismiss, initialFocus = firstFocus) {
        Surface(
            modifier = Modifier
                .widthIn(max = 380.dp)
                .fillMaxWidth(0.65f)
                // Swallow select keys whose press did not start inside the menu
                // (e.g. the release of the long press that opened it).
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.nativeKeyEvent.keyCode in listOf(
                            KeyEvent.KEYCODE_DPAD_CENTER,
                            KeyEvent.KEYCODE_ENTER,
                            KeyEvent.KEYCODE_NUMPAD_ENTER
                        )
                    ) {
                        // For example, a long press opens the menu and its key-up arrives with the
                        // flag false, so it is consumed. The next press sets the flag on key-down
                        // and lets it through, and its key-up is also let through and resets the
                        // flag.
                        when (keyEvent.nativeKeyEvent.action) {
                            KeyEvent.ACTION_DOWN -> {
                                // Auto-repeated key-downs (repeatCount above zero) leave the flag
                                // unchanged, so a held key that started outside the menu stays
                                // swallowed.
                                if (keyEvent.nativeKeyEvent.repeatCount == 0) selectStartedInMenu = true
                                !selectStartedInMenu
                            }
                            else -> {
                                val consume = !selectStartedInMenu
                                selectStartedInMenu = false
                                consume
                            }
                        }
                    } else {
                        // Other keys, such as the D-pad directions, always pass through to the
                        // buttons.
                        false
                    }
                },
            shape = RoundedCornerShape(20.dp),
            color = AkiTVFocusStyle.surface
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = actions.title,
                    color = Color.White,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2
                )
                // The menu is dismissed before play runs, so the action happens with the modal
                // already asked to close.
                AkiTVActionButton(actions.playLabel, {
                    onDismiss()
                    actions.play()
                }, Modifier.fillMaxWidth().focusRequester(firstFocus), icon = Icons.Default.PlayArrow)
                actions.details?.let {
                    AkiTVActionButton("View Details", {
                        onDismiss()
                        it()
                    }, Modifier.fillMaxWidth(), icon = Icons.Default.Info)
                }
                // The label is read from isFavorite when the menu composes, so it shows the state
                // before the toggle.
                AkiTVActionButton(
                    if (actions.isFavorite) "Remove from Favorites" else "Add to Favorites",
                    {
                        onDismiss()
                        actions.toggleFavorite()
                    },
                    Modifier.fillMaxWidth(),
                    icon = Icons.Default.Favorite
                )
                actions.remove?.let {
                    AkiTVActionButton(
                        "Remove from Continue Watching",
                        {
                            onDismiss()
                            it()
                        },
                        Modifier.fillMaxWidth(),
                        destructive = true,
                        icon = Icons.Default.Delete
                    )
                }
                // Cancel only dismisses and runs no card action.
                AkiTVActionButton("Cancel", onDismiss, Modifier.fillMaxWidth(), icon = Icons.Default.Close)
            }
        }
    }
}
