/*
 * Renders a row label that says whether the title is already saved in the watchlist or can be
 * chosen.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class ChooseLabel(private val saved: Boolean) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            if (saved)
                "Already in Watchlist"
            else
                "Choose this title"
        )
    }
}
