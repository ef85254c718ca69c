/*
 * Wraps one series as a no-argument click action that asks the view model to open that series'
 * details.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

internal class OpenSeriesDetails(
    private val viewModel: AkiViewModel,
    private val series: Series,
) : () -> Unit {
    override fun invoke() {
        viewModel.openSeriesDetails(series)
    }
}
