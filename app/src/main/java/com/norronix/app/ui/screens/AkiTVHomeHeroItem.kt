/*
 * Keeps a view model and, when invoked from a lazy list item, renders the home hero composable
 * with it.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norronix.app.AkiViewModel

internal class AkiTVHomeHeroItem(
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        AndroidTVHomeHero(viewModel = viewModel)
    }
}
