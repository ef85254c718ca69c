/*
 * Draws the Live TV screen from the view model's live catalogue. A category column sits on the
 * left, and beside it are the chosen category's channels; once a channel is selected, a preview
 * player and its programme line appear above them. The shown category is resolved from the view
 * model's group and its selected channel together, and that id is used to look up the channel list
 * in the catalogue's per-category map. Picking a category writes selectedGroupID, which also
 * relaunches the guide fetch. All channel rows share one remembered click tracker, which decides
 * between tuning a channel and opening the full-screen player, and each row fetches its own guide
 * when it gains focus.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.foundation.lazy.list.TvLazyColumn
import com.norronix.app.AkiScreen
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.LiveChannelClickTracker
import com.norronix.app.models.ProgramEntry
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.akiTVBrowseFocus

/**
 * Live TV: the categories with their channel counts, and the chosen category's channels with the
 * programme on air. The first click on a channel tunes it (it plays in the preview); a second click
 * on it within 700 ms opens the full-screen player.
 */
@Composable
fun AkiTVLiveTVView(viewModel: AkiViewModel) {
    val live = viewModel.browseCatalog.live
    val categories = live.categories
    // orEmpty turns a null resolution into an empty id, so the map lookup and the name match below
    // always get a String to compare.
    val selectedGroupID = live.resolveSelection(viewModel.selectedGroupID, viewModel.selectedChannel?.id).orEmpty()
    // A category with no entry in the map gives an empty list rather than null, so the header
    // count and the channel list still render.
    val channels = live.channelsByCategory[selectedGroupID].orEmpty()
    val selectedChannel = viewModel.selectedChannel
    // Remembered, so whatever the tracker records between two clicks on a channel survives the
    // recompositions that each state change triggers.
    val channelClicks = remember { LiveChannelClickTracker() }
    // Opening full screen is only a change of the view model's current screen; every channel row
    // receives this as its second-click action.
    val openFullscreen = { viewModel.currentScreen = AkiScreen.LivePlayer }
    // A category chosen here or on Home gets its guide fetched.
    LaunchedEffect(viewModel.selectedGroupID) { viewModel.loadEPGForSelectedCategory() }

    Row(
        modifier = Modifier.fillMaxSize().background(Color.Black).padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Fixed-width category column; the channel side takes all remaining width through its
        // weight.
        Column(modifier = Modifier.width(180.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Live TV", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Black)
            TvLazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed through LiveListItemKey over the categories, so a category row
                // keeps its item state when the list changes around it. A click stores the group's
                // id in the view model, which recomposes this screen with the new channel list.
                items(
                    categories.size,
                    key = LiveListItemKey(ChannelGroupIdSelector, categories),
                    contentType = LiveListContentType(NullCategoryContentType, categories),
                ) { index ->
                    LiveCategoryItem(categories, selectedGroupID, live.channelsByCategory) { group ->
                        viewModel.selectedGroupID = group.id
                    }.invoke(this, index)
                }
            }
        }
        Column(modifier = Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // A selected id that matches no category, for example when the catalogue has no
            // categories at all, shows the fallback title with a count of 0.
            val categoryName = categories.firstOrNull { it.id == selectedGroupID }?.name ?: "No live channels"
            Text("$categoryName • ${channels.size} channels", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // The preview row exists only while a channel is selected; before that, the channel
            // list sits directly under the header.
            if (selectedChannel != null) {
                Row(modifier = Modifier.fillMaxWidth().height(180.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The preview draws the view model's player session instead of creating a
                    // player of its own.
                    AkiPlayerView(
                        playerSession = viewModel.playerSession,
                        modifier = Modifier.width(320.dp).fillMaxHeight().clip(RoundedCornerShape(12.dp)),
                    )
                    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text(selectedChannel.name, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                        // When the lookup finds no programme on air for the channel, it returns
                        // null and the fallback text is shown.
                        Text(
                            currentLiveProgramFor(viewModel, selectedChannel)?.title ?: "Program information unavailable",
                            color = Color.White.copy(alpha = 0.7f),
                            fontSize = 12.sp,
                        )
                        Text("Select it again to watch full screen", color = Color.White.copy(alpha = 0.45f), fontSize = 11.sp)
                    }
                }
            }
            TvLazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Each row gets the shared click tracker, the current selection and the
                // full-screen action; LiveGuideRowsItemContent builds the row for the given index.
                items(
                    channels.size,
                    key = LiveListItemKey(ChannelIdSelector, channels),
                    contentType = LiveListContentType(NullGuideContentType, channels),
                ) { index ->
                    LiveGuideRowsItemContent(channels, viewModel, selectedChannel, channelClicks, openFullscreen).invoke(this, index)
                }
            }
        }
    }
}

/**
 * One channel of the Live TV list: logo, name, the programme now on air and the next one. Gaining
 * focus fetches the channel's guide.
 */
@Composable
internal fun LiveGuideChannelRow(
    viewModel: AkiViewModel,
    channel: Channel,
    program: ProgramEntry?,
    isSelected: Boolean,
    onClick: () -> Unit,
) {
    // Only the following programme is looked up here; the one on air arrives from the caller as
    // program.
    val next = nextLiveProgramFor(viewModel, channel)
    // Every focus change calls loadEpgIfFocused with the new focused flag, and a long press opens
    // the channel's actions. A focusedScale of 1.0 keeps the row from growing when it takes focus.
    AkiTVFocusWrapper(
        modifier = Modifier
            .akiTVBrowseFocus("live-channel:${channel.id}")
            .fillMaxWidth()
            .height(64.dp)
            .semantics(properties = SelectedSemantics(isSelected))
            .onFocusChanged { loadEpgIfFocused(it.isFocused, viewModel, channel) },
        onClick = onClick,
        shape = RoundedCornerShape(12.dp),
        focusedScale = 1.0f,
        borderWidth = 2.dp,
        onLongClick = ShowChannelActionsAction(viewModel, channel),
    ) { _ ->
        Row(
            modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            LivePlayerChannelLogo(channel = channel, size = 40)
            Column(modifier = Modifier.width(180.dp)) {
                Text(channel.name, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The selected channel's row says Playing; every other row says Live.
                Text(if (isSelected) "Playing" else "Live", color = AkiTVFocusStyle.cyan, fontSize = 11.sp)
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(program?.title ?: "No guide data", color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The joined line keeps whichever parts exist: with both, it reads as the time
                // range, then " • ", then "Next: " and the title. With only a next programme it is
                // just "Next: " and that title, and with neither it shows the EPG placeholder.
                Text(
                    text = listOfNotNull(program?.let { liveProgramTimeRange(viewModel, channel, it) }, next?.let { "Next: ${it.title}" })
                        .joinToString(" • ")
                        .ifEmpty { "EPG will appear when available" },
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
