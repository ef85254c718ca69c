/*
 * Binds one episode to viewModel.selectEpisode as a no-argument callback to be invoked later.
 */
package com.norronix.app.ui.screens

import com.norronix.app.AkiViewModel
import com.norronix.app.models.Episode

internal class SelectEpisodeAction(
    private val viewModel: AkiViewModel,
    private val episode: Episode,
) : () -> Unit {
    override fun invoke(): Unit = viewModel.selectEpisode(episode)
}
