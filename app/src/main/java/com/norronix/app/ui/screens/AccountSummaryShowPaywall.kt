/*
 * Implements the no-argument function type, so an instance can be passed anywhere a click callback
 * is expected.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel

/**
 * Click handler that only sets the paywall flag to true; never hides it.
 */
internal class AccountSummaryShowPaywall(
    private val viewModel: AkiViewModel
) : () -> Unit {

    override fun invoke() {
        viewModel.showPaywall = true
    }
}
