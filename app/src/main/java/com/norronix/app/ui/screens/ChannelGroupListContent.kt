/*
 * Fills a lazy list with one row per channel group. Each row gets the shared channel lists, both
 * focus requesters, the selection state, the scope, the channel list state and the view model, so
 * it can act on both lists.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import kotlinx.coroutines.CoroutineScope

/**
 * For each index a new ChannelGroupItem is built and run in the item scope. Keys and content types
 * are derived from the categories list.
 */
internal class ChannelGroupListContent(private val categories: List<ChannelGroup>, private val channels: List<Channel>, private val focusRequester: FocusRequester, private val selectedGroupIdState: MutableState<String>, private val filteredChannels: List<Channel>, private val scope: CoroutineScope, private val channelState: LazyListState, private val channelListFocusRequester: FocusRequester, private val viewModel: AkiViewModel) : Function1<LazyListScope, Unit> { override fun invoke(listScope: LazyListScope) = listScope.items(categories.size, key = ChannelGroupKeyFunction(ChannelGroupItemsKey, categories), contentType = ChannelGroupContentType(categories)) { index -> ChannelGroupItem(categories, channels, focusRequester, selectedGroupIdState, filteredChannels, scope, channelState, channelListFocusRequester, viewModel).invoke(this, index) } }
/**
 * Keys a group by its id and ignores its position.
 */
internal object ChannelGroupItemsKey : Function2<Int, ChannelGroup, Any> { override fun invoke(index: Int, group: ChannelGroup): Any = group.id }
