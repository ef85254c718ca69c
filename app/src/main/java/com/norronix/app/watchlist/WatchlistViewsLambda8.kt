package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WatchlistViewsLambda8 {
    /**
     * Held in an object, so every caller shares one lambda instance.
     */
    val lambda1: @Composable RowScope.() -> Unit = {
        Text("Sync watchlist")
    }
}
