package com.norronix.app.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.norronix.app.AkiViewModel
import com.norronix.app.models.ProgramEntry

internal class ProgramEntryRowItem(
    private val items: List<ProgramEntry>,
    private val viewModel: AkiViewModel
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item: ProgramEntry = items[index]
        // A new OpenProgramChannel is built per row, bound to this entry rather than the index.
        ResultRow(item, OpenProgramChannel(viewModel, item), viewModel)
    }
}
