package com.norronix.app

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.Series
import com.norronix.app.models.VodPreparationGate
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    // ---------- Dependencies ----------
    private val repository = DataRepository(application)

    private var resumeHistoryJob: Job? = null
    private var seriesDetailsJob: Job? = null
    private val vodPreparationGate = VodPreparationGate()

    fun resumeEpisodeHistory(series: Series, history: PlaybackHistoryEntity) {
        val request = beginVodPreparation(series.name, series.coverURL) {
            resumeEpisodeHistory(series, history)
        }
        resumeHistoryJob = viewModelScope.launch {
            try {
                // The "-" separator stops provider "a" from claiming series id "ab-7".
                val provider = providers.value.firstOrNull { series.id.startsWith(it.id + "-") }
                    ?: error("Source unavailable")
                // Reuse known seasons before asking the provider again.
                val seasons = loadedSeriesSeasons[series.id]?.takeIf { it.isNotEmpty() }
                    ?: series.seasons.takeIf { it.isNotEmpty() }
                    ?: repository.fetchSeriesDetails(provider, series.providerSeriesID)
                val resumedSeries = repository.seriesDetailsFromCache(series).copy(seasons = seasons)
                coroutineContext.ensureActive()
                // A newer preparation may have started meanwhile; this stale request then returns
                // without touching any state.
                if (!vodPreparationGate.isCurrent(request)) return@launch
                val localID = repository.localHistoryID(history.channelID, history.parentID, providers.value)
                val rawID = CloudContentIdentity.parse(history.channelID)?.rawID
                // Match by local id, or by the cloud raw id against the provider id or the stream digest.
                val episode = seasons.flatMap { it.episodes }.firstOrNull { candidate ->
                    candidate.id == localID ||
                        (rawID != null &&
                            (candidate.providerEpisodeID == rawID ||
                                CloudContentIdentity.digest(candidate.streamURL) == rawID))
                } ?: error("Saved episode unavailable")
                // Seasons are cached only once the saved episode is found, so a failed resume
                // stores nothing.
                loadedSeriesSeasons = loadedSeriesSeasons + (series.id to seasons)
                selectedSeries = resumedSeries
                showingSeriesDetails = null
                // Position is converted to milliseconds: 90 seconds gives 90000.
                selectEpisode(episode, (history.positionSeconds * 1000).toLong())
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so a cancelled job is not reported as a failed
                // preparation.
                throw cancellation
            } catch (_: Exception) {
                failVodPreparation(request)
            }
        }
    }

    fun openSeriesDetails(series: Series) {
        // Cancel the previous detail load; known seasons let the details render immediately.
        seriesDetailsJob?.cancel()
        val existingSeasons = loadedSeriesSeasons[series.id] ?: series.seasons
        val visibleSeries = series.copy(seasons = existingSeasons)
        selectedSeries = visibleSeries
        showingSeriesDetails = visibleSeries
        selectedSeasonID = existingSeasons.firstOrNull()?.id
        // Prefer the provider whose id prefixes the series id, otherwise the first provider.
        val detailProvider = providers.value.firstOrNull { series.id.startsWith(it.id) }
            ?: providers.value.firstOrNull()
        setLoadingDetails(existingSeasons.isEmpty() && detailProvider != null)
        seriesDetailsJob = viewModelScope.launch {
            try {
                val cached = repository.seriesDetailsFromCache(visibleSeries)
                // The user may have opened another series or closed details while the cache
                // loaded; results for it are dropped.
                if (showingSeriesDetails?.id != series.id) return@launch
                selectedSeries = cached
                showingSeriesDetails = cached
                // Fetching happens only when no seasons are known and a provider exists, the same
                // condition that turned loading on.
                if (existingSeasons.isNotEmpty() || detailProvider == null) return@launch
                val providerSeriesID = series.providerSeriesID
                val seasons = repository.fetchSeriesDetails(detailProvider, providerSeriesID)
                // An empty result is not stored, so the next open tries the provider again.
                if (showingSeriesDetails?.id != series.id || seasons.isEmpty()) return@launch
                loadedSeriesSeasons = loadedSeriesSeasons + (series.id to seasons)
                val updated = cached.copy(seasons = seasons)
                selectedSeries = updated
                showingSeriesDetails = updated
                selectedSeasonID = seasons.firstOrNull()?.id
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                // On failure the cached details stay on screen.
                Log.w("AkiStalker", "Series details unavailable")
            } finally {
                // Runs on cancellation too, but clears loading only for this series so a newer
                // load keeps its indicator.
                if (showingSeriesDetails?.id == series.id) setLoadingDetails(false)
            }
        }
    }
}
