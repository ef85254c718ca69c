package com.norronix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.Episode
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.models.Season
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private var historySaveJob: Job? = null

    fun selectMovie(movie: Movie, startPositionMs: Long? = null) {
        val request = beginVodPreparation(
            title = movie.name,
            artwork = movie.posterURL,
            retry = { selectMovie(movie, startPositionMs) },
        )
        vodSelectionJob = viewModelScope.launch {
            try {
                // Wait for any in-flight history save before the saved position is read below.
                historySaveJob?.join()
                val resolvedMovie = repository.movieDetailsFromCache(movie)
                // A blank stream URL throws here and is reported through the generic failure
                // branch below.
                require(resolvedMovie.streamURL.isNotBlank())
                // An explicit start wins over the saved one; negative values are clamped, so -500
                // becomes 0.
                val requestedStart = (startPositionMs ?: getSavedPosition(movie.id)).coerceAtLeast(0L)
                ensureActive()
                // A newer selection may have begun while suspended; stop before touching any
                // shared state.
                if (!vodPreparationGate.isCurrent(request)) return@launch
                loadedVodContentID = null
                vodStartPositionMs = requestedStart
                savedVodPositions[movie.id] = requestedStart
                repository.addToHistory(
                    resolvedMovie.id,
                    resolvedMovie.name,
                    resolvedMovie.streamURL,
                    resolvedMovie.posterURL,
                    requestedStart / 1_000.0,
                    type = "movie",
                )
                ensureActive()
                // Checked again because addToHistory may suspend and let a newer request take
                // over.
                if (!vodPreparationGate.isCurrent(request)) return@launch
                showingMovieDetails = null
                selectedMovie = resolvedMovie
                selectedEpisode = null
                selectedChannel = null
                currentScreen = AkiScreen.VODPlayer
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failVodPreparation(request)
            }
        }
    }

    suspend fun externalSubtitlesFor(movie: Movie): List<ExternalSubtitleSource> =
        repository.fetchMovieExternalSubtitles(movie)

    private var movieDetailsJob: Job? = null

    fun openMovieDetails(movie: Movie) {
        // Only the latest details request may write its result.
        movieDetailsJob?.cancel()
        showingMovieDetails = movie
        movieDetailsJob = viewModelScope.launch {
            val details = repository.movieDetailsFromCache(movie)
            // Avoid replacing the details if the user has since opened another movie.
            if (showingMovieDetails?.id == movie.id) {
                showingMovieDetails = details
            }
        }
    }

    fun selectEpisode(episode: Episode, startPositionMs: Long? = null) {
        val request = beginVodPreparation(
            title = episode.title,
            artwork = selectedSeries?.coverURL,
            retry = { selectEpisode(episode, startPositionMs) },
        )
        vodSelectionJob = viewModelScope.launch {
            playSelectedEpisode(episode, this@AkiViewModel, startPositionMs, request)
        }
    }

    var loadedSeriesSeasons by mutableStateOf<Map<String, List<Season>>>(emptyMap())
        private set

    /**
     * Resolves an ID to a currently loaded item, trying the repository mapping, then a cloud ID
     * match, then the repository mapping as given.
     */
    fun localHistoryID(id: String, parentID: String? = null): String {
        // Prefer the repository's mapped ID when it names content that is currently loaded.
        val compatibilityId = repository.localHistoryID(id, parentID, providers.value)
        if (compatibilityId != id) {
            if (channels.any { it.id == compatibilityId }) return compatibilityId
            if (movies.any { it.id == compatibilityId }) return compatibilityId
            if (series.any { it.id == compatibilityId }) return compatibilityId
        }
        // Map a cloud content ID back to the local item it was derived from.
        CloudContentIdentity.parse(id)?.let { parsed ->
            when (parsed.kind) {
                "channel" -> channels.firstOrNull {
                    repository.cloudContentID(it.id, parsed.kind, providers.value, it.streamURL) == id
                }?.let { return it.id }
                "movie" -> movies.firstOrNull {
                    repository.cloudContentID(it.id, parsed.kind, providers.value, it.streamURL) == id
                }?.let { return it.id }
                "series" -> series.firstOrNull {
                    repository.cloudContentID(it.id, parsed.kind, providers.value) == id
                }?.let { return it.id }
            }
        }
        // Reached when nothing loaded matches; the mapped ID is returned anyway.
        return repository.localHistoryID(id, parentID, providers.value)
    }
}
