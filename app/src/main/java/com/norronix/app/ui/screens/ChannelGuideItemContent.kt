/*
 * Lays out one guide row: the channel logo, a fixed-width column with the channel name and a
 * subtitle, a flexible column with the programme title and a detail line, and a play icon for the
 * active channel. The instance is built with the channel, its current and next entries and the
 * view model, then invoked like a composable function with the box scope and focus state. Focus
 * changes only text colour and opacity, never content.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ProgramEntry

// Row content of one channel in the guide, drawn inside the focus wrapper's box.
internal class ChannelGuideItemContent(
    val isActive: Boolean,
    val channel: Channel,
    val viewModel: AkiViewModel,
    val current: ProgramEntry?,
    val next: ProgramEntry?
) {
    @Composable
    operator fun invoke(
        scope: BoxScope,
        focused: Boolean
    ) {

        Row(
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(16.dp))
                .background(Color.Transparent)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            LivePlayerChannelLogo(channel = channel, size = 42)
            // The fixed 190dp width keeps the programme columns lined up from row to row, whatever
            // the channel name lengths.
            Column(modifier = Modifier.width(190.dp)) {
                Text(
                    text = channel.name,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Subtitle precedence: an active row shows "Now Playing"; otherwise it shows the
                // name of the first group in viewModel.groups whose id equals channel.groupID,
                // falling back to "Live Channel" when no group matches or the name is null.
                Text(
                    text = if (isActive) "Now Playing" else viewModel.groups.firstOrNull { it.id == channel.groupID }?.name ?: "Live Channel",
                    color = if (focused) Color.White.copy(alpha = 0.78f) else Color(0xFF00C6FF),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // Weight 1 gives this column whatever width is left after the logo, the 190dp column,
            // the 14dp gaps and the icon.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = current?.title ?: "No guide data",
                    color = Color.White.copy(alpha = if (focused) 0.98f else 0.92f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // Detail-line fallback chain: a current entry yields its time range; with no
                // current entry and a next entry titled "News", this shows "Next: News"; with
                // neither, it shows the placeholder.
                Text(
                    text = current?.let {
                        liveProgramTimeRange(
                            viewModel,
                            channel,
                            it
                        )
                    }
                        ?: next?.let { "Next: ${it.title}" }
                        ?: "EPG will appear when available",
                    color = Color.White.copy(alpha = if (focused) 0.74f else 0.46f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            // The icon appears only on the active row; other rows give that space to the programme
            // column.
            if (isActive) {
                Icon(
                    imageVector = Icons.Default.PlayCircle,
                    contentDescription = "Playing",
                    tint = Color(0xFF00C6FF),
                    modifier = Modifier.size(24.dp)
                )
            }
        }
    }

}
