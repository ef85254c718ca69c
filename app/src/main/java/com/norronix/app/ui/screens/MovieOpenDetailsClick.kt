/*
 * Click callback that asks the view model to open the details for its movie.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

internal class MovieOpenDetailsClick(
    private val viewModel: AkiViewModel,
    private val item: Movie,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMovieDetails(item)
    }
}
