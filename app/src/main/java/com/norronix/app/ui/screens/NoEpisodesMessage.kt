/*
 * Renders one dim, full-width line of text as a lazy list item, telling the viewer that the season
 * has no episodes.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shown instead of episode rows. Padding comes after background, so the black fill also covers the
 * horizontalPadding inset.
 */
@Composable
fun LazyItemScope.NoEpisodesMessage(horizontalPadding: Dp) {
    // Because fillMaxWidth comes before padding, the black row spans the full width, and the text
    // sits horizontalPadding in from each side, with 20dp above and below.
    Text(
        "No episodes found for this season.",
        modifier = Modifier
            .background(Color.Black)
            .fillMaxWidth()
            .padding(horizontal = horizontalPadding, vertical = 20.dp),
        color = Color.White.copy(alpha = 0.3f),
        fontSize = 11.sp
    )
}
