/*
 * Shows the save button label, which switches to a saving wording while busy is true and
 * recomposes whenever that flag changes.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.WatchlistEditorButtonText(busy: MutableState<Boolean>) {
    Text(
        if (busy.value) "Saving…" else "Save"
    )
}
