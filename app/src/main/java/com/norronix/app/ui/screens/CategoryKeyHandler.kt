/*
 * Works as a key listener: a left-arrow key-down scrolls the category list to the selected group
 * and moves focus there. It reports that event as handled and every other event as unhandled.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.norronix.app.models.ChannelGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class CategoryKeyHandler(private val scope: CoroutineScope, private val categoryState: LazyListState, private val categories: List<ChannelGroup>, private val focusRequester: FocusRequester, private val selectedGroupIdState: MutableState<String>) : Function1<KeyEvent, Boolean> { override fun invoke(event: KeyEvent): Boolean = if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) try {
              scope.launch {
                // indexOfFirst returns -1 when no group has the selected id, and the coercion
                // turns that into 0, so the list falls back to the first row.
                categoryState.scrollToItem(categories.indexOfFirst { it.id == selectedGroupIdState.value }.coerceAtLeast(0))
                // Waiting one frame lets the list compose the scrolled-to row before focus is
                // requested on it.
                withFrameNanos(NoOpFrameCallback)
                focusRequester.requestFocus()
              }
            } catch (e: Exception) {

            }.let { true } else false }
