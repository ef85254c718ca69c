/*
 * Holds the label for the watchlist's find-a-title button as one composable lambda.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object WatchlistFindButtonText {
    /**
     * The RowScope receiver lets this fill row-scoped content slots, such as Button content.
     */
    val content: @Composable RowScope.() -> Unit = {
        Text("Find a title to add")
    }
}
