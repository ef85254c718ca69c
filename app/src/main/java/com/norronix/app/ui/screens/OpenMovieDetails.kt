/*
 * Wraps one movie as a no-argument click action that asks the view model to open that movie's
 * details.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Movie

internal class OpenMovieDetails(
    private val viewModel: AkiViewModel,
    private val movie: Movie,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMovieDetails(movie)
    }
}
