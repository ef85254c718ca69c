/*
 * Labels a language option with its name. A provider-label suffix is added only when the evidence
 * is PROVIDER_LABEL, and any other evidence shows the bare name.
 */
package com.norronix.app.watchlist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.WatchlistLanguageOptionLabel(option: WatchlistLanguageOption) {
    Text(
        option.name +
            if (option.evidence == WatchlistLanguageEvidence.PROVIDER_LABEL) " (provider label)" else ""
    )
}
