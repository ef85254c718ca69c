/*
 * Scrolls a ScrollState by a fixed step on up and down D-pad presses, launching each scroll on the
 * given scope.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DetailsKeyScrollHandler(
    private val detailsScroll: ScrollState,
    private val detailsScope: CoroutineScope,
    private val scrollStep: Float
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        val direction = when {
            // Only KeyDown counts, and only while scrolling that way is still possible; for
            // example, Down at the bottom yields 0.
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionDown && detailsScroll.canScrollForward -> 1
            event.type == KeyEventType.KeyDown && event.key == Key.DirectionUp && detailsScroll.canScrollBackward -> -1
            else -> 0
        }
        if (direction != 0) detailsScope.launch { detailsScroll.scrollBy(direction * scrollStep) }
        // Returns true, consuming the event, only when a scroll was launched, so other keys and
        // blocked directions pass on.
        return direction != 0
    }
}
