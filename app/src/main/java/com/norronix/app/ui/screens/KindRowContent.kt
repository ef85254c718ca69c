/*
 * Draws one provider-kind option as a padded row. A cyan check icon shows only when the shared
 * selectedKind equals this row's kind, followed by the bold white title.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.ui.components.AkiTVFocusStyle

/**
 * Holds this row's kind and label, plus the selection state that SelectProviderKind writes and
 * this row reads.
 */
internal class KindRowContent(
    private val kind: String,
    private val title: String,
    private val selectedKind: MutableState<String>
) {
    @Composable
    operator fun invoke(scope: BoxScope, focused: Boolean) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reading selectedKind.value during composition makes the row recompose whenever the
            // selection changes, so the check follows the current choice without extra wiring.
            if (selectedKind.value == kind) {
                Icon(Icons.Default.Check, contentDescription = "Selected", tint = AkiTVFocusStyle.cyan, modifier = Modifier.size(16.dp))
            }
            // The title is drawn whether or not the row is selected, so selection only adds the
            // icon in front of it.
            Text(title, fontSize = 12.sp, fontWeight = FontWeight.Bold, color = Color.White)
        }
    }
}
