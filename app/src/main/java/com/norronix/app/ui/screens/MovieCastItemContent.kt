/*
 * Draws a cast credit for a list index; every item must be a String, or the cast throws.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.ui.components.AkiTVCastCredit

class MovieCastItemContent(
    private val items: List<Any>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        AkiTVCastCredit(text = items[index] as String)
    }
}
