/*
 * Renders a blank vertical gap as a lazy-list item, with its height chosen once from the
 * orientation flag given at construction: 210 dp in landscape, 240 dp otherwise.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class AkiTVSeriesSpacerItem(
    private val isLandscape: Boolean,
) {

    @Composable
    fun LazyItemScope.Content() {
        Spacer(modifier = Modifier.height(if (isLandscape) 210.dp else 240.dp))
    }
}
