/*
 * Shows a Cancel text button inside a lazy list item, and tapping it runs the supplied dismiss
 * callback.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

internal class DismissButton(private val onDismiss: () -> Unit) {
    @Composable
    operator fun LazyItemScope.invoke() {
        TextButton(onClick = onDismiss) { Text ("Cancel") }
    }
}
