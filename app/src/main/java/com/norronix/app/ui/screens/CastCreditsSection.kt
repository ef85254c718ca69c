/*
 * Renders a cast section on a black background: a bold white heading above a horizontally
 * scrolling row with one credit per actor name.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.ui.components.AkiTVCastCredit

internal class CastCreditsSection(
    private val horizontalPadding: Dp,
    private val actors: List<String>,
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope) {
        Column(
            modifier = Modifier
                .background(Color.Black)
                .padding(top = 32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Padding on the heading matches the row's contentPadding, so the title and the first
            // credit start at the same horizontal offset.
            Text(
                "Cast & Crew",
                modifier = Modifier.padding(horizontal = horizontalPadding),
                color = Color.White,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(16.dp))
            // Content padding, unlike modifier padding, lets credits scroll under the edges while
            // the first and last items still rest inset.
            LazyRow(
                contentPadding = PaddingValues(horizontal = horizontalPadding),
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Items are built by index. An empty actors list gives an empty row, and the
                // heading still shows.
                items(actors.size) { actorIndex ->
                    AkiTVCastCredit(actors[actorIndex])
                }
            }
        }
    }
}
