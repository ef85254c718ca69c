/*
 * A zero-argument callback bound to one series; each call runs viewModel.openSeriesDetails with
 * that series.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Series

internal class GridOpenSeriesDetails(private val viewModel: AkiViewModel, private val series: Series) :
    Function0<Unit> {
    override fun invoke() {
        viewModel.openSeriesDetails(series)
    }
}
