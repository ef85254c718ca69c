/*
 * Prepares one episode for playback and opens the VOD player, guarded by a request token so that
 * only the current selection proceeds. It waits for pending history saves, resolves the start
 * position, caches it and adds the episode to history. Cancellation and the gate are rechecked
 * after each suspending step. A blank stream URL fails require, and that failure, like any other
 * except cancellation, goes to failVodPreparation with the same request.
 */
package com.norronix.app

import com.norronix.app.models.Episode
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.ensureActive

internal class SelectEpisodeAction(
    private val episode: Episode,
    private val viewModel: AkiViewModel,
    private val startPositionMs: Long?,
    private val request: Long
) {
    suspend fun invoke() {
        try {
            require(episode.streamURL.isNotBlank())
            viewModel.historySaveJob?.join()
            // An explicit start position overrides the saved one, and negative values become 0;
            // for example, -500 becomes 0.
            val playbackPosition = (startPositionMs ?: viewModel.getSavedPosition(episode.id)).coerceAtLeast(0L)
            coroutineContext.ensureActive()
            if (!viewModel.vodPreparationGate.isCurrent(request)) return
            viewModel.loadedVodContentID = null
            viewModel.vodStartPositionMs = playbackPosition
            viewModel.savedVodPositions[episode.id] = playbackPosition
            // History takes seconds, so 90500 ms is stored as 90.5.
            viewModel.repository.addToHistory(
                episode.id,
                episode.title,
                episode.streamURL,
                viewModel.selectedSeries?.coverURL,
                playbackPosition / 1000.0,
                viewModel.selectedSeries?.id,
                "episode"
            )
            coroutineContext.ensureActive()
            if (!viewModel.vodPreparationGate.isCurrent(request)) return
            viewModel.selectedMovie = null
            viewModel.selectedEpisode = episode
            viewModel.selectedChannel = null
            viewModel.currentScreen = AkiScreen.VODPlayer
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (e: Exception) {
            viewModel.failVodPreparation(request)
        }
    }
}
