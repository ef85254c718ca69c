/*
 * Shows a resolver label as plain text with default styling.
 */
package com.norronix.app.watchlist

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun WatchlistResolverLabel(label: String) {
    Text(label)
}
