package com.norronix.app

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.AppDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.CategoryEntity
import com.norronix.app.data.entities.ChannelEntity
import com.norronix.app.data.entities.EPGEntryEntity
import com.norronix.app.data.entities.EpisodeEntity
import com.norronix.app.data.entities.MovieEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SeasonEntity
import com.norronix.app.data.entities.SeriesEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.models.VodPreparation
import com.norronix.app.models.VodPreparationGate
import com.norronix.app.networking.PlaybackConnectionMonitor
import com.norronix.app.playback.AkiPlayerSession
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.sync.Mutex

// State holder for the app: background job handles, startup bookkeeping, and the
// observable state and flows that the screens read and update.
class AkiViewModel(application: Application) : AndroidViewModel(application) {

    private val repository: DataRepository = DataRepository(AppDatabase.getDatabase(application).dao())

    /**
     * elapsedRealtime is monotonic and keeps counting through deep sleep, so startup durations
     * measured from here are unaffected by wall-clock changes.
     */
    private val startupStartedAt = SystemClock.elapsedRealtime()
    /**
     * A set records each stage name once, however often it is reported. It is a plain collection,
     * not snapshot state, so adding to it never triggers recomposition.
     */
    private val startupStages = mutableSetOf<String>()

    // State UI Navigation & Main
    var currentScreen by mutableStateOf(AkiScreen.HOME)
    var cardActions by mutableStateOf<Map<Int, FocusRequester>?>(null)
    var cardActionError by mutableStateOf(false)
    var catalogDownloadError by mutableStateOf<String?>(null)
    /**
     * Only the view model may change this flag. Screens can read it but not write it.
     */
    var catalogSetupRequired by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
    var isLoadingDetails by mutableStateOf(false)

    // Screen-readiness flags
    private var homePrepared by mutableStateOf(false)
    var homeContinueItems by mutableStateOf<List<PlaybackHistoryEntity>>(emptyList())
    private var historyRestored by mutableStateOf(false)
    private var providersRestored by mutableStateOf(false)
    private var channelsRestored by mutableStateOf(false)
    private var moviesRestored by mutableStateOf(false)
    private var seriesRestored by mutableStateOf(false)
    private var groupsRestored by mutableStateOf(false)

    // Database State Flows
    private val providers: StateFlow<List<ProviderEntity>> = repository.getAllProviders().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * Compose only notices a new assignment to these state holders, and List is read-only here, so
     * updates must replace the whole list.
     */
    var channels by mutableStateOf<List<ChannelEntity>>(emptyList())
    var movies by mutableStateOf<List<MovieEntity>>(emptyList())
    var series by mutableStateOf<List<SeriesEntity>>(emptyList())
    private var cachedChannelOwners = emptyMap<String, String>()

    var selectedGroupID by mutableStateOf("NORRONIX_ALL")
    var selectedChannel by mutableStateOf<ChannelEntity?>(null)
    var selectedMovie by mutableStateOf<MovieEntity?>(null)
    var selectedSeries by mutableStateOf<SeriesEntity?>(null)
    var selectedEpisode by mutableStateOf<EpisodeEntity?>(null)
    var selectedProvider by mutableStateOf<ProviderEntity?>(null)

    var showingMovieDetails by mutableStateOf(false)
    var showingSeriesDetails by mutableStateOf(false)
    var selectedSeasonID by mutableStateOf("")
    var showingProviderInsights by mutableStateOf<ProviderEntity?>(null)

    // Series Seasons list cache state
    private var loadedSeriesSeasons by mutableStateOf<List<SeasonEntity>>(emptyList())

    // Favorites & Histories & Group collections
    var groups by mutableStateOf<List<CategoryEntity>>(emptyList())
    /**
     * WhileSubscribed(5000) keeps the upstream query running for five seconds after the last
     * collector leaves, so a short gap such as a configuration change does not restart it. Until
     * the first emission the value is the empty list, which cannot be told apart from having no
     * favorites.
     */
    private val favoriteChannelIDs: StateFlow<List<String>> = repository.getFavoriteChannelIDs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val favoriteMovieIDs: StateFlow<List<String>> = repository.getFavoriteMovieIDs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    private val favoriteSeriesIDs: StateFlow<List<String>> = repository.getFavoriteSeriesIDs().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    private var browseCatalog by mutableStateOf<Map<String, com.norronix.app.data.dao.BrowseLibraryItem>>(emptyMap())

    private var favoriteChannelsPrepared by mutableStateOf(false)
    private var favoriteMoviesPrepared by mutableStateOf(false)
    private var favoriteSeriesPrepared by mutableStateOf(false)

    var favoriteChannels by mutableStateOf<List<ChannelEntity>>(emptyList())
    var favoriteMovies by mutableStateOf<List<MovieEntity>>(emptyList())
    var favoriteSeries by mutableStateOf<List<SeriesEntity>>(emptyList())
    private var recentHistory: StateFlow<List<PlaybackHistoryEntity>> = repository.getRecentHistory().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * The initial value is a default SettingsEntity rather than null, so readers see defaults
     * before the database emits. The type still allows null if the repository flow emits it.
     */
    private val settings: StateFlow<SettingsEntity?> = repository.getSettings().stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), SettingsEntity())

    // Guides State
    var epgEntries by mutableStateOf<Map<String, EPGEntryEntity?>>(emptyMap())
    /**
     * This is a wall-clock value captured when the view model is created. It does not advance
     * unless something reassigns it.
     */
    var currentTime by mutableStateOf(System.currentTimeMillis())

    // Premium Gating stats
    var isPremium by mutableStateOf(false)
        private set
    /**
     * This starts true while isPremium starts false, so the interval before the license check
     * resolves can be shown as loading rather than as not premium.
     */
    var isPremiumLoading by mutableStateOf(true)
        private set
    var activeLicenseKey by mutableStateOf<String?>(null)
        private set
    @Suppress("unused")
    var activeLicenseDeviceCount by mutableStateOf<Int?>(null)
        private set
    var licenseActionMessage by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)
    var isEPGLoading by mutableStateOf(false)
    var isEPGSyncingInBackground by mutableStateOf(false)

    // Connection & Status Validation states
    var connectionAlerts by mutableStateOf<Map<String, ProviderConnectionAlert>>(emptyMap())
    var showConnectionModal by mutableStateOf(false)
    var isCheckingConnections by mutableStateOf(false)
    var connectionCheckMessage by mutableStateOf<String?>(null)

    // License State
    var isLicenseStatusLoading by mutableStateOf(false)
        private set
    var isLinkingLicense by mutableStateOf(false)
    var isUnlinkingLicense by mutableStateOf(false)

    // Search & Global Search state
    var globalSearchText by mutableStateOf("")
    var searchResultsPrograms by mutableStateOf<List<EPGGlobalSearchResult>>(emptyList())
    var isSearchingPrograms by mutableStateOf(false)

    private var loadedVodContentID: String? = null
    private var preparationOrigin: AkiScreen = AkiScreen.HOME

    // Player Media & streaming engine state
    val playerSession = AkiPlayerSession(application)

    var playbackConnectionNotice by mutableStateOf(false)
    var playbackConnectionBlocked by mutableStateOf(false)
    val playbackConnectionMonitor = PlaybackConnectionMonitor(application, viewModelScope)
    var playbackResolutionGeneration by mutableStateOf(0)
    private var vodStartPositionMs by mutableStateOf(0L)
    val vodPreparationGate = VodPreparationGate()
    var vodPreparation by mutableStateOf<VodPreparation?>(null)
    /**
     * storePremium and backendPremium are plain fields, so changing them does not recompose
     * anything. Only isPremium is observable.
     */
    private var storePremium = false

    private var backendPremium = false

    var hasInitialSyncHappened = false
    private var watchlistLicenseStatusKnown = false
    private var startupCacheComplete = false
    private var verificationOwnsCatalogLoading = false
    /**
     * Internal rather than private, so other code in the module can reach this job handle.
     */
    internal var historySaveJob: Job? = null

    private var resumeHistoryJob: Job? = null
    private var channelPlaybackJob: Job? = null
    private var movieDetailsJob: Job? = null
    private var seriesDetailsJob: Job? = null
    private var vodSelectionJob: Job? = null
    private var preparationRetry: (() -> Unit)? = null

    private var pendingCloudSync = false
    private var cloudRetryJob: Job? = null
    private val loadedEPGProviders = mutableSetOf<String>()
    private var historyUploadJob: kotlinx.coroutines.Job? = null
    private var cloudSyncJob: kotlinx.coroutines.Job? = null
    private var catalogRefreshJob: kotlinx.coroutines.Job? = null
    private val channelEPGJobs = mutableMapOf<String, Job>()
    private val channelEPGRetryAfter = mutableMapOf<String, Long>()
    private var categoryEPGJob: kotlinx.coroutines.Job? = null
    private var programSearchJob: kotlinx.coroutines.Job? = null
    private var programSearchGeneration: Int = 0
    /**
     * This is a plain map outside snapshot state, so saved positions change without notifying the
     * UI.
     */
    private val savedVodPositions: MutableMap<String, Long> = mutableMapOf()

    private var providerRefreshMessage by mutableStateOf<String?>(null)
    private var providerRefreshMessageID by mutableStateOf<String?>(null)
    private var providerAddError by mutableStateOf<String?>(null)
    private var isVerifyingProvider by mutableStateOf(false)
    private var providerVerificationJob: Job? = null
    private var providerVerificationGeneration = 0L
    private var cloudSyncMessage by mutableStateOf<String?>(null)
    /**
     * kotlinx Mutex is not reentrant: a coroutine that already holds it and calls lock again
     * suspends forever, so nested cloud-sync steps must not lock it a second time.
     */
    private val cloudSyncMutex = Mutex()

}
