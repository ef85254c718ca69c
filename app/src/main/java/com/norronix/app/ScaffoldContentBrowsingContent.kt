package com.norronix.app

import androidx.compose.runtime.Composable

import com.norronix.app.ui.components.AkiTVBrowseFocusScope

private class ScaffoldContentBrowsingContent(private val viewModel: AkiViewModel) {
    @Composable
    operator fun invoke() {
        // Wraps the main content so browsing focus stays inside this scope.
        AkiTVBrowseFocusScope {
            MainContentArea(viewModel = viewModel)
        }
    }
}
