/*
 * Renders a compact labeled chip that opens a dark-themed dropdown of string options and reports
 * the one the user picks. The open/closed state lives only in this composable. The selected value
 * is passed in by the caller and never changed here, so the check mark moves only after the caller
 * updates `selected`. Each menu item tracks its own focus so D-pad navigation highlights the
 * focused row.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * By default `enabled` is false when `options` is empty, so an empty list gives an inert, dimmed
 * chip unless the caller overrides it.
 */
@Composable
internal fun AkiTVFilterDropdown(
    label: String,
    options: List<String>,
    selected: String?,
    enabled: Boolean = options.isNotEmpty(),
    onSelect: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    Box {
        AkiTVFocusWrapper(
            modifier = Modifier.height(38.dp),
            shape = RoundedCornerShape(14.dp),
            onClick = { if (enabled) expanded = true },
            enabled = enabled
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 13.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                Text(
                    text = label,
                    color = Color.White.copy(alpha = if (enabled) 0.9f else 0.32f),
                    fontSize = 10.sp
                )
                // When disabled, the arrow is omitted and only the label is shown, at alpha 0.32.
                if (enabled) {
                    Text(
                        text = "▾",
                        color = Color.White,
                        fontSize = 10.sp
                    )
                }
            }
        }

        // The color scheme override applies only to the menu, so it picks up the cyan accent and
        // dark surface without affecting the chip.
        MaterialTheme(
            colorScheme = darkColorScheme(
                primary = AkiTVFocusStyle.cyan,
                surface = AkiTVFocusStyle.surface,
                onSurface = Color.White
            )
        ) {
            DropdownMenu(
                expanded = expanded && enabled,
                onDismissRequest = { expanded = false },
                modifier = Modifier
                    .heightIn(max = 260.dp)
                    .widthIn(min = 150.dp)
            ) {
                options.forEach { option ->
                    val interactionSource = remember(option) { MutableInteractionSource() }
                    // `focused` drives both the cyan text and the 25%-alpha cyan row background.
                    val focused by interactionSource.collectIsFocusedAsState()
                    // Every option equal to `selected` gets the check mark and cyan text, so
                    // duplicate strings are all marked. Clicking closes the menu before calling
                    // `onSelect`.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = if (option == selected) "✓  $option" else option,
                                color = if (focused || option == selected) AkiTVFocusStyle.cyan else Color.White,
                                fontSize = 11.sp
                            )
                        },
                        onClick = {
                            expanded = false
                            onSelect(option)
                        },
                        modifier = Modifier.background(
                            if (focused) AkiTVFocusStyle.cyan.copy(alpha = 0.25f) else Color.Transparent
                        ),
                        interactionSource = interactionSource
                    )
                }
            }
        }
    }
}
