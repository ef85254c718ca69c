/*
 * Label content for the watchlist sync button, for a Button-style RowScope slot.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WatchlistSyncButtonText {
    /**
     * Held in an object, so every caller shares one lambda instance.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text("Sync watchlist")
    }
}
