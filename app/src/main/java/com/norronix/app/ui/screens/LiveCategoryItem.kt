/*
 * Draws one row of a TV lazy category list: the group name, coloured cyan when it is the selected
 * group, and how many channels that group holds. An instance carries the whole group list, the
 * selected id and the per-category channel map, and the list calls it with an item index. Clicking
 * the row hands the group to the selection callback, and each row gets a browse-focus key built
 * from its group id.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyListItemScope
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.akiTVBrowseFocus

// Item body for the category list: group name and its channel count.
internal class LiveCategoryItem(
    private val items: List<ChannelGroup>,
    private val selectedGroupID: String,
    private val channelsByCategory: Map<String, List<Channel>>,
    private val onGroupSelected: (ChannelGroup) -> Unit,
) {
    /**
     * Called once per index by the lazy list; the scope goes unused, and i must be within items or
     * the list lookup throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: TvLazyListItemScope, i: Int) {
        val group = items[i]
        // Only the group whose id equals selectedGroupID gets the cyan name; every other row stays
        // white.
        val isSelected = group.id == selectedGroupID
        // Groups missing from the map fall back to 0, so such a category reads "0 channels" rather
        // than failing.
        val count = channelsByCategory[group.id]?.size ?: 0
        AkiTVFocusWrapper(
            modifier = Modifier
                // Browse-focus key for this row.
                .akiTVBrowseFocus("live-category:${group.id}")
                .fillMaxWidth()
                .height(52.dp),
            onClick = { onGroupSelected(group) },
            shape = RoundedCornerShape(12.dp),
            focusedScale = 1.0f,
            borderWidth = 2.dp,
            // Selection is signalled by the cyan text.
        ) { _ ->
            // Name on up to two lines, channel count below.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Long names are cut to two lines with an ellipsis so the name and count still fit
                // inside the 52 dp row.
                Text(
                    text = group.name,
                    color = if (isSelected) AkiTVFocusStyle.cyan else Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                Text(
                    text = "$count channels",
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 6.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 9.sp,
                )
            }
        }
    }
}
