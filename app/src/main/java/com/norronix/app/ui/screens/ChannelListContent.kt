package com.norronix.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.ui.components.AkiTVFocusWrapper

import kotlinx.coroutines.CoroutineScope

internal class ChannelListContent(
    private val filteredChannels: List<Channel>,
    private val currentChannel: Channel,
    private val viewModel: AkiViewModel,
    private val channelListFocusRequester: FocusRequester,
    private val scope: CoroutineScope,
    private val categoryState: LazyListState,
    private val categories: List<ChannelGroup>,
    private val focusRequester: FocusRequester,
    private val selectedGroupID: MutableState<String>,
    private val onClose: () -> Unit,
) : Function1<LazyListScope, Unit> {
    /**
     * Implementing Function1 lets this object be passed directly as a LazyColumn content block.
     */
    override fun invoke(lazyColumn: LazyListScope) {
        val list = filteredChannels
        // Channel ids serve as the lazy keys, so each row's state and focus follow its channel
        // when the filter changes. Compose rejects duplicate keys, so filteredChannels must not
        // contain the same id twice.
        // With an empty list no row is composed, so channelListFocusRequester is attached to
        // nothing and a focus request on it has no target.
        lazyColumn.items(
            list.size,
            key = ChannelGuideItemKey(ChannelIdKeySelector, list),
            contentType = ChannelGuideItemContentType(list),
        ) { i ->
            val channel = list[i]
            // Selection compares ids rather than whole objects, so a re-fetched copy of the
            // playing channel still shows as selected.
            val isCurrent = channel.id == currentChannel.id
            val currentProgram = currentLiveProgramFor(viewModel, channel)
            val nextProgram = nextLiveProgramFor(viewModel, channel)
            AkiTVFocusWrapper(
                // Only the first row carries the list's focus requester.
                Modifier.fillMaxWidth().height(80.dp).semantics(properties = SelectedSemantics(isCurrent)).then(if (i == 0) Modifier.focusRequester(channelListFocusRequester) else Modifier).onPreviewKeyEvent(CategoryKeyHandler(scope, categoryState, categories, focusRequester, selectedGroupID)),
                SelectChannelAction(viewModel, channel, onClose),
                RoundedCornerShape(16.dp),
                focusedScale = 1.012f,
                borderWidth = 2.dp,
                onLongClick = ShowChannelActionsAction(viewModel, channel),
                content = { focused -> ChannelGuideItemContent(isCurrent, channel, viewModel, currentProgram, nextProgram)(this, focused) },
            )
        }
    }
}
