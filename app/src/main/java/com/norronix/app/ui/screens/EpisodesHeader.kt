/*
 * Draws a full-width black header row with a bold "Episodes" title at one end and a faded count of
 * the given episodes at the other, both aligned on their bottom edges.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.models.Episode

@Composable
fun LazyItemScope.EpisodesHeader(horizontalPadding: Dp, episodes: State<List<Episode>>) {
    // Background comes before padding, so the black fill spans the padded area too.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black)
            .padding(horizontal = horizontalPadding, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom
    ) {
        Text("Episodes", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        // Reading episodes.value here makes the count update when the state changes; an empty list
        // shows "0 available".
        Text(
            "${episodes.value.size} available",
            color = Color.White.copy(alpha = 0.4f),
            fontSize = 10.sp
        )
    }
}
