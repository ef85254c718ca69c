/*
 * Click handler that, each time it is invoked, asks the view model to open the details of the
 * captured movie.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

internal class GridOpenMovieDetails(private val viewModel: AkiViewModel, private val movie: Movie) : () -> Unit {
    override operator fun invoke() {
        viewModel.openMovieDetails(movie)
    }
}
