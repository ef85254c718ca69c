/*
 * Used as a focusProperties block for the empty welcome panel; only the right direction is set, so
 * up, down and left keep the default focus search.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

// Keeps focus from moving to the right out of the welcome panel.
internal object AndroidTVEmptyWelcomePanelFocusProperties : (FocusProperties) -> Unit {
    override fun invoke(focusProperties: FocusProperties) {
        // Cancel aborts the move, so default focus search never picks a neighbour.
        focusProperties.right = FocusRequester.Cancel
    }
}
