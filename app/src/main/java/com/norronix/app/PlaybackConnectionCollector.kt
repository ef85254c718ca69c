/*
 * Turns each playback update into a provider match, a coarse state string and an optional failure
 * message for the view model's connection monitor, clearing the connection notice and block unless
 * playback failed.
 */
package com.norronix.app

import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.playback.PlaybackState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaybackConnectionCollector(
    private val viewModel: AkiViewModel
) : FlowCollector<Triple<PlaybackState, List<String?>, List<ProviderEntity>>> {
    override suspend fun emit(
        value: Triple<PlaybackState, List<String?>, List<ProviderEntity>>
    ) {
        val (playbackState, details, providers) = value
        // First non-null of the first three details, e.g. [null, "7-x", "9-y"] gives "7-x",
        // matched to provider id 7 through the "7-" prefix, so id 70 does not match it.
        val providerKey = details.take(3).firstOrNull { it != null }
        // Without a match on the first key, try the key at index 3 when index 2 is set
        val matchedProvider = providers.firstOrNull { provider -> providerKey?.startsWith("${provider.id}-") == true }
            ?: details[2]?.let {
                providers.firstOrNull { provider -> details[3]?.startsWith("${provider.id}-") == true }
            }
        val state = when (playbackState) {
            is PlaybackState.Playing -> "playing"
            is PlaybackState.Paused -> "paused"
            is PlaybackState.Buffering,
            is PlaybackState.Reconnecting,
            is PlaybackState.SignalLost -> "buffering"
            else -> "stopped"
        }
        val isFailure = playbackState is PlaybackState.Failed
        if (!isFailure) {
            viewModel.playbackConnectionNotice = null
            viewModel.playbackConnectionBlocked = false
        }
        // The details list must hold at least five entries; index 4 is passed through unchanged.
        viewModel.playbackConnectionMonitor.update(
            matchedProvider,
            providerKey,
            state,
            details[4],
            (playbackState as? PlaybackState.Failed)?.message
        )
    }
}
