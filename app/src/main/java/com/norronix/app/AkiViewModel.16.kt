package com.norronix.app

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.TVBrowseCatalog
import com.norronix.app.models.VodPreparation
import com.norronix.app.playback.AkiPlayerSession
import com.norronix.app.ui.components.AkiTVCardActions
import com.norronix.app.ui.screens.AndroidTVContinueItem
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * This is set only through markVodLoaded and is never cleared in this class.
     */
    var loadedVodContentID: String? = null
        private set
    private val repository = DataRepository(application)
    var currentScreen by mutableStateOf(AkiScreen.Home)
    var cardActions by mutableStateOf<AkiTVCardActions?>(null)
    var cardActionError by mutableStateOf<String?>(null)
    var catalogDownloadError by mutableStateOf<String?>(null)
    var homeContinueItems by mutableStateOf<List<AndroidTVContinueItem>>(emptyList())
        internal set
    /**
     * Eagerly starts collecting at construction. The value is the empty default until the
     * repository first emits.
     */
    val providers: StateFlow<List<ProviderEntity>> =
        repository.providers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var movies by mutableStateOf<List<Movie>>(emptyList())
    var series by mutableStateOf<List<Series>>(emptyList())
    private var cachedChannelOwners: Map<String, String> = emptyMap()
    var groups by mutableStateOf<List<ChannelGroup>>(emptyList())
    var selectedChannel by mutableStateOf<Channel?>(null)
    var selectedMovie by mutableStateOf<Movie?>(null)
    var selectedSeries by mutableStateOf<Series?>(null)
    var selectedEpisode by mutableStateOf<Episode?>(null)
    var selectedProvider by mutableStateOf<ProviderEntity?>(null)
    var showingMovieDetails by mutableStateOf<Movie?>(null)
    var showingSeriesDetails by mutableStateOf<Series?>(null)
    var selectedSeasonID by mutableStateOf<String?>(null)
    var showingProviderInsights by mutableStateOf<ProviderEntity?>(null)
    var selectedGroupID by mutableStateOf<String?>(null)
    val favoriteChannelIDs: StateFlow<List<String>> =
        repository.favoriteChannelIDs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteMovieIDs: StateFlow<List<String>> =
        repository.favoriteMovieIDs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteSeriesIDs: StateFlow<List<String>> =
        repository.favoriteSeriesIDs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    var browseCatalog by mutableStateOf(TVBrowseCatalog())
        private set
    var favoriteChannels by mutableStateOf<List<Channel>>(emptyList())
        internal set
    var favoriteMovies by mutableStateOf<List<Movie>>(emptyList())
        internal set
    var favoriteSeries by mutableStateOf<List<Series>>(emptyList())
        internal set
    var recentHistory: StateFlow<List<PlaybackHistoryEntity>> =
        repository.recentHistory.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val settings: StateFlow<SettingsEntity> =
        repository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsEntity())
    var epgEntries by mutableStateOf<Map<String, List<ProgramEntry>>>(emptyMap())
    var activeLicenseKey by mutableStateOf<String?>(null)
    var activeLicenseDeviceCount by mutableStateOf<Int?>(null)
    var licenseActionMessage by mutableStateOf<String?>(null)
    var connectionAlerts by mutableStateOf<List<ProviderConnectionStatus>>(emptyList())
    var connectionCheckMessage by mutableStateOf<String?>(null)
    var globalSearchText by mutableStateOf("")
    var searchResultsPrograms by mutableStateOf<List<ProgramEntry>>(emptyList())
    val playerSession = AkiPlayerSession(application)
    var playbackConnectionNotice by mutableStateOf<String?>(null)
    var providerRefreshMessage by mutableStateOf<String?>(null)
    var providerRefreshMessageID by mutableStateOf<String?>(null)
    var providerAddError by mutableStateOf<String?>(null)
    var cloudSyncMessage by mutableStateOf<String?>(null)
        private set
    var vodPreparation by mutableStateOf<VodPreparation?>(null)
        private set
    var loadedSeriesSeasons by mutableStateOf<Map<String, List<Season>>>(emptyMap())
        private set
    /**
     * These maps are read and written from viewModelScope coroutines, which run on the main
     * dispatcher by default, and from callers of loadEPGForChannel.
     */
    private val channelEPGJobs = mutableMapOf<String, Job>()
    private val channelEPGRetryAfter = mutableMapOf<String, Long>()
    private var categoryEPGJob: Job? = null

    fun loadEPGForSelectedCategory() {
        // Cancel any previously running bulk EPG job for the old category
        categoryEPGJob?.cancel()
        // Cancelling comes before this check, so clearing the selected group still stops the
        // previous category's job.
        val groupID = selectedGroupID ?: return
        val currentChannelsInGroup = browseCatalog.live.channelsByCategory[groupID] ?: emptyList()
        if (currentChannelsInGroup.isEmpty()) return
        // If every channel in the group already has usable EPG, no job is launched.
        val count = currentChannelsInGroup.count { !hasUsableEPG(it.id) }
        if (count > 0) {
            categoryEPGJob = viewModelScope.launch {
                loadEPGForSelectedCategoryJob(groupID, count, currentChannelsInGroup)
            }
        }
    }

    fun loadEPGForChannel(channel: Channel) {
        if (hasUsableEPG(channel.id)) return
        // This stops a second fetch for a channel while one is still running. The entry is removed
        // only in the finally block below.
        if (channelEPGJobs[channel.id]?.isActive == true) return
        // Channels with no cooldown entry default to 0, so they are never held back here.
        if (System.currentTimeMillis() < (channelEPGRetryAfter[channel.id] ?: 0L)) return

        // Look up the provider that owns this channel from the lightweight ownership index.
        val cachedProviderID = cachedChannelOwners[channel.id]
            ?: providers.value.find { channel.id.startsWith("${it.id}-ch-") }?.id
            ?: return
        // The owner ID is checked against the current provider list, so a channel whose provider
        // has been removed gets no fetch.
        val provider = providers.value.find { it.id == cachedProviderID } ?: return

        channelEPGJobs[channel.id] = viewModelScope.launch {
            try {
                // Extract the raw backend id from the prefixed channel id ("<providerId>-ch-<id>").
                val programs = repository.getShortEPG(provider, channel.id.substringAfter("-ch-"))
                if (programs.isNotEmpty()) {
                    // A new map is built and assigned, not changed in place. The state holder only
                    // sees a change when it gets a different map.
                    val mutable = epgEntries.toMutableMap()
                    mutable[channel.id] = programs
                    epgEntries = mutable
                } else {
                    // An empty response blocks new fetches for this channel for 30 seconds. For
                    // example, an empty result at 1,000,000 ms allows the next try at 1,030,000
                    // ms. A thrown error sets no cooldown, so the next call may retry at once.
                    channelEPGRetryAfter[channel.id] = System.currentTimeMillis() + 30_000L
                }
            } finally {
                // Always clearing the Job handle — even on cancellation or empty response —
                // so loadEPGForChannel can run again.
                channelEPGJobs.remove(channel.id)
            }
        }
    }

    fun isSeriesFavorite(seriesID: String): Boolean {
        return favoriteSeriesIDs.value.contains(seriesID)
    }

    /**
     * This does not wait for the write. The settings flow shows the change only after the
     * repository emits it.
     */
    fun updateSettings(newSettings: SettingsEntity) {
        viewModelScope.launch {
            repository.updateSettings(newSettings)
        }
    }

    fun markVodLoaded(contentID: String) {
        loadedVodContentID = contentID
    }
}
