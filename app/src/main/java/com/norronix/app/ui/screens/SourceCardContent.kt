package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.ui.components.AkiTVActionButton

/**
 * Menu body for one provider. Each action runs its callback first, then hides the menu by setting
 * showMenu to false.
 */
@Composable
private fun SourceCardContent(
    provider: ProviderEntity,
    onEdit: () -> Unit,
    editFocus: FocusRequester,
    onDelete: () -> Unit,
    showMenu: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(provider.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        // editFocus is attached only to Edit, so requesting it puts focus on the first action.
        AkiTVActionButton(
            "Edit",
            { onEdit(); showMenu.value = false },
            Modifier.focusRequester(editFocus),
            Icons.Default.Edit
        )
        // Marked destructive. onDelete runs before the menu is hidden.
        AkiTVActionButton(
            "Remove",
            { onDelete(); showMenu.value = false },
            icon = Icons.Default.Delete,
            destructive = true
        )
        // Cancel only hides the menu.
        AkiTVActionButton("Cancel", { showMenu.value = false }, icon = Icons.Default.Close)
    }
}
