/*
 * Renders one focusable entry of the channel guide's group column, showing the group name and its
 * channel count. A click writes the group id into both the shared selectedGroupID state and the
 * view model, then asks the view model to load the EPG. Pressing Right while the filtered channel
 * list is non-empty scrolls that list to the top and moves focus into it. Only the selected entry
 * attaches the shared focusRequester, so requesting that requester brings focus back to the
 * selected group.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// One entry of the channel-group column in the channel guide
class ChannelGroupItem(
    private val items: List<ChannelGroup>,
    private val channels: List<Channel>,
    private val focusRequester: FocusRequester,
    private val selectedGroupID: MutableState<String>,
    private val filteredChannels: List<Channel>,
    private val scope: CoroutineScope,
    private val channelState: LazyListState,
    private val channelListFocusRequester: FocusRequester,
    private val viewModel: AkiViewModel
) {
    /**
     * Called once per lazy-list index; the index must lie within items, or the list lookup throws.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, index: Int) {
        val group = items[index]
        // isSelected drives the name colour, the semantics selected flag and whether this entry
        // owns focusRequester.
        val isSelected = selectedGroupID.value == group.id
        // The "all" group counts every channel; any other group counts channels whose groupID
        // matches. With 10 channels, 3 of them with groupID "news", "all" shows 10 and "news"
        // shows 3. The count is rescanned on each composition.
        val groupCount = if (group.id == "all") channels.size else channels.count { it.groupID == group.id }
        // The same shape is passed to the focus wrapper for its border and focus styling.
        val shape = RoundedCornerShape(14.dp)

        // In onClick the view model's selectedGroupID is set before loadEPGForSelectedCategory is
        // called.
        AkiTVFocusWrapper(
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .semantics { selected = isSelected }
                .onPreviewKeyEvent { keyEvent ->
                    // Right moves focus from the group column into the channel list
                    if (keyEvent.type == KeyEventType.KeyDown &&
                        keyEvent.key == Key.DirectionRight &&
                        filteredChannels.isNotEmpty()
                    ) {
                        // runCatching only catches exceptions thrown while launching. The
                        // coroutine body runs later, outside it.
                        runCatching {
                            scope.launch {
                                // scrollToItem suspends until the scroll finishes, so the list is
                                // at its first item before focus is requested.
                                channelState.scrollToItem(0)
                                channelListFocusRequester.requestFocus()
                            }
                        }
                        // Returning true consumes the Right key, so default focus search does not
                        // also move focus.
                        true
                    } else {
                        // Other keys, and Right while filteredChannels is empty, fall through to
                        // normal handling.
                        false
                    }
                }
                .then(
                    if (isSelected) Modifier.focusRequester(focusRequester) else Modifier
                ),
            onClick = {
                selectedGroupID.value = group.id
                viewModel.selectedGroupID = group.id
                viewModel.loadEPGForSelectedCategory()
            },
            shape = shape,
            focusedScale = 1.025f,
            borderWidth = 2.dp
        ) { isFocused ->
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // The name wraps to at most two lines, is ellipsized beyond that, and is cyan
                // while the group is selected.
                Text(
                    text = group.name,
                    lineHeight = 15.sp,
                    color = if (isSelected) AkiTVFocusStyle.cyan else Color.White,
                    fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis, textAlign = TextAlign.Center
                )
                // Shown as "N channels" in half-opacity white, using the count computed above.
                Text(
                    text = "$groupCount channels",
                    lineHeight = 12.sp,
                    color = Color.White.copy(alpha = 0.5f),
                    fontSize = 10.sp, textAlign = TextAlign.Center
                )
            }
        }
    }
}
