package com.norronix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.models.Channel
import com.norronix.app.models.ConnectionUsageMessage
import com.norronix.app.models.VodPreparation
import com.norronix.app.models.VodPreparationGate
import com.norronix.app.playback.AkiPlayerSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

// This file shows part of the AkiViewModel class: playback URL preparation, channel
// selection and the state of VOD preparation. Members used here but declared elsewhere:
//   fun getCurrentScreen(): AkiScreen
//   fun getSelectedChannel(): Channel?
//   fun saveCurrentVodProgress()
//   fun selectMovie(movie: Movie, startPositionMs: Long?)
//   fun loadEPGForChannel(channel: Channel)
//   fun setCurrentScreen(screen: AkiScreen)
//   fun setSelectedChannel(channel: Channel?)
//   fun setSelectedMovie(movie: Movie?)
//   fun setSelectedEpisode(episode: Episode?)
class AkiViewModel(application: Application) : AndroidViewModel(application) {
    lateinit var repository: DataRepository
    lateinit var playerSession: AkiPlayerSession

    private var channelPlaybackJob: Job? = null
    private var vodSelectionJob: Job? = null
    private var resumeHistoryJob: Job? = null
    private var preparationRetry: (() -> Unit)? = null
    internal val vodPreparationGate = VodPreparationGate()
    private var preparationOrigin = AkiScreen.Landing
    internal var loadedVodContentID: String? = null

    var playbackResolutionGeneration by mutableStateOf(0)

    suspend fun preparePlaybackURL(
        rawURL: String,
        onRetry: () -> Unit
    ): String? {
        // Only this scheme, matched case-insensitively, needs resolving. Other URLs are played as
        // given.
        if (!rawURL.startsWith("norronix-stalker://", ignoreCase = true)) {
            return rawURL
        }

        playerSession.beginSourceResolution(onRetry)
        return try {
            repository.resolvePlaybackURL(rawURL)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            playerSession.failSourceResolution(
                ConnectionUsageMessage.isLimitError(error.message.orEmpty())
            )
            null
        }
    }

    fun selectChannel(channel: Channel) {
        setSelectedChannel(channel)
        setSelectedMovie(null)
        channelPlaybackJob?.cancel()
        channelPlaybackJob = viewModelScope.launch {
            // A null result means the failure was already reported to playerSession; retry
            // restarts the whole selection for this channel.
            val playbackURL = preparePlaybackURL(channel.streamURL) { selectChannel(channel) } ?: return@launch
            // Resolution suspends, so the user may have picked another channel meanwhile; only the
            // still-selected channel gets played.
            coroutineContext.ensureActive()
            if (getSelectedChannel()?.id != channel.id) return@launch
            playerSession.play(
                url = playbackURL,
                title = channel.name,
                artworkURL = channel.logoURL
            )
        }
        // This runs in its own job, so a later selectChannel does not cancel history or EPG
        // loading.
        viewModelScope.launch {
            repository.addToHistory(
                channelID = channel.id,
                channelName = channel.name,
                streamURL = channel.streamURL,
                logoURL = channel.logoURL
            )
            loadEPGForChannel(channel = channel)
        }
    }

    var vodStartPositionMs by mutableStateOf(0L)

    var vodPreparation: VodPreparation? by mutableStateOf(null)
        private set

    private fun beginVodPreparation(title: String, artwork: String, retry: () -> Unit): Long {
        // Progress is saved before the current playback is stopped below.
        saveCurrentVodProgress()
        vodSelectionJob?.cancel()
        resumeHistoryJob?.cancel()
        // The origin is recorded only when no preparation is active, so back-to-back selections
        // still return to the first screen.
        if (vodPreparation == null) preparationOrigin = getCurrentScreen()
        playerSession.stop()
        setSelectedMovie(null)
        setSelectedEpisode(null)
        playbackResolutionGeneration += 1
        loadedVodContentID = null
        preparationRetry = retry
        // Each preparation gets a new token; fail and finish calls carrying an older token are
        // ignored.
        val token = vodPreparationGate.begin()
        vodPreparation = VodPreparation(token, title, artwork)
        return token
    }

    fun failVodPreparation(token: Long, message: String? = null) {
        // A stale token is ignored. If no preparation is shown, vodPreparation stays null.
        if (!vodPreparationGate.isCurrent(token)) return
        vodPreparation = vodPreparation?.copy(
            message = message
                ?: "Could not resume this title. Check your source connection and try again."
        )
    }

    fun finishVodPreparation(token: Long) {
        if (!vodPreparationGate.isCurrent(token)) return
        vodPreparation = null
        preparationRetry = null
    }

    fun retryVodPreparation() {
        preparationRetry?.invoke()
    }

    fun cancelVodPreparation() {
        vodPreparationGate.cancel()
        vodSelectionJob?.cancel()
        resumeHistoryJob?.cancel()
        playerSession.stop()
        vodPreparation = null
        preparationRetry = null
        setSelectedMovie(null)
        setSelectedEpisode(null)
        // Returning to the player screen with nothing loaded is avoided by going to Landing
        // instead.
        setCurrentScreen(if (preparationOrigin == AkiScreen.VODPlayer) AkiScreen.Landing else preparationOrigin)
    }

}
