package com.norronix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.watchlist.WatchlistCloudSync
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DataRepository.getInstance(application)

    var historySaveJob: Job? = null
    private var pendingCloudSync = false
    private var historyUploadJob: Job? = null
    val cloudSyncMessage by mutableStateOf("")
    private val providers: StateFlow<List<ProviderEntity>> = repository.getProviders().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private var watchlistLicenseStatusKnown = false

    fun getOffsetForChannel(channelID: String): Int {
        // split always returns at least one element, so an ID without "-ch-" is used whole as the
        // provider ID, e.g. "p1-ch-7" gives "p1".
        val providerID = channelID.split("-ch-").firstOrNull() ?: return 0
        // providers only updates while something collects it; until then the list is empty and the
        // offset is 0.
        return providers.value.firstOrNull { it.id == providerID }?.epgTimeShiftHours ?: 0
    }

    private fun hasUsableEPG(channelID: String): Boolean {
        val now = System.currentTimeMillis() / 1000
        val entries = epgEntries[channelID] ?: return false
        // Times are epoch seconds; start is inclusive and end exclusive.
        return entries.any { it.startDateEpoch <= now && it.endDateEpoch > now }
    }

    fun toggleFavorite(channelID: String) {
        viewModelScope.launch {
            val isFavorite = channelID in favoriteChannelIDs.value
            repository.setFavorite(channelID, !isFavorite)
            if (isPremium) repository.syncFavoritesWithCloud(DeviceIdentityManager.getOrCreateDeviceID(getApplication()))
            triggerCloudSync()
        }
    }

    fun toggleMovieFavorite(movieID: String) {
        viewModelScope.launch {
            val isFav = movieID in favoriteMovieIDs.value
            repository.setMovieFavorite(movieID, !isFav)
            if (isPremium) repository.syncFavoritesWithCloud(DeviceIdentityManager.getOrCreateDeviceID(getApplication()))
            triggerCloudSync()
        }
    }

    fun toggleSeriesFavorite(seriesID: String) {
        viewModelScope.launch {
            val isFav = seriesID in favoriteSeriesIDs.value
            repository.setSeriesFavorite(seriesID, !isFav)
            if (isPremium) repository.syncFavoritesWithCloud(DeviceIdentityManager.getOrCreateDeviceID(getApplication()))
            triggerCloudSync()
        }
    }

    private fun scheduleHistorySync() {
        pendingCloudSync = true
        // Calls during the 15-second wait fold into the one sync already scheduled.
        if (historyUploadJob?.isActive == true) return
        historyUploadJob = viewModelScope.launch {
            delay(15_000)
            triggerCloudSync()
        }
    }

    fun onAppForeground() {
        checkEntitlement()
        triggerCloudSync()
    }

    fun flushCloudHistory() {
        // The delayed upload is dropped and any running history save is awaited, so the immediate
        // sync includes it.
        historyUploadJob?.cancel()
        historyUploadJob = null
        viewModelScope.launch {
            historySaveJob?.join()
            triggerCloudSync()
        }
    }

    private fun syncWatchlist() {
        viewModelScope.launch {
            val watchlist = WatchlistCloudSync.get(getApplication())
            try {
                val deviceID = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                watchlist.configure(deviceID, activeLicenseKey, isPremium, watchlistLicenseStatusKnown)
                // The full catalog is published only once providers, movies and series are
                // restored and loading has finished.
                if (providersRestored && moviesRestored && seriesRestored && !isLoading) watchlist.publishCatalog(movies, series)
                else watchlist.sync()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Sync failures are ignored.
            }
        }
    }
}
