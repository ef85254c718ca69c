package com.norronix.app

import android.app.Application
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.TVBrowseCatalog
import com.norronix.app.models.VodPreparationGate
import com.norronix.app.networking.PlaybackConnectionMonitor
import com.norronix.app.playback.AkiPlayerSession
import com.norronix.app.security.ProviderCredentialStore
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DataRepository(
        AkiDatabase.getDatabase(application).akiDao(),
        ProviderCredentialStore(application),
        application
    )

    // Navigation
    var currentScreen by mutableStateOf(AkiScreen.Landing)
        private set

    // Shared card actions for channel, movie and series cards.
    data class CardActions(
        val onSelectChannel: (Channel) -> Unit,
        val onSelectMovie: (Movie) -> Unit,
        val onSelectSeries: (AkiSeries) -> Unit,
        val isFavoriteChannel: (String) -> Boolean,
        val isFavoriteMovie: (String) -> Boolean,
        val isFavoriteSeries: (String) -> Boolean,
        val onToggleFavoriteChannel: (String) -> Unit,
        val onToggleFavoriteMovie: (String) -> Unit,
        val onToggleFavoriteSeries: (String) -> Unit
    )

    var cardActions by mutableStateOf<CardActions?>(null)
        private set

    // Loading & Error state
    var cardActionError by mutableStateOf<String?>(null)
    var catalogDownloadError by mutableStateOf<String?>(null)
    var catalogSetupRequired by mutableStateOf(false)
    var isLoading by mutableStateOf(false)
    var isLoadingDetails by mutableStateOf(false)
    var homePrepared by mutableStateOf(false)
    var homeContinueItems by mutableStateOf<List<HomeContinueItem>>(emptyList())
    private set
    var historyRestored by mutableStateOf(false)
        private set
    private var providersRestored by mutableStateOf(false)
    private var channelsRestored by mutableStateOf(false)
    private var moviesRestored by mutableStateOf(false)
    private var seriesRestored by mutableStateOf(false)
    private var groupsRestored by mutableStateOf(false)

    val providers: StateFlow<List<ProviderEntity>> = repository.getProviders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    var channels by mutableStateOf<List<Channel>>(emptyList())
    var movies by mutableStateOf<List<Movie>>(emptyList())
    var series by mutableStateOf<List<AkiSeries>>(emptyList())
    private var cachedChannelOwners: Map<String, String> = emptyMap()
    var groups by mutableStateOf<List<ChannelGroup>>(emptyList())

    // Selection State
    var selectedChannel by mutableStateOf<Channel?>(null)
    var selectedMovie by mutableStateOf<Movie?>(null)
    var selectedSeries by mutableStateOf<AkiSeries?>(null)
    var selectedEpisode by mutableStateOf<AkiEpisode?>(null)
    var selectedProvider by mutableStateOf<ProviderEntity?>(null)
    var showingMovieDetails by mutableStateOf<Movie?>(null)
    var showingSeriesDetails by mutableStateOf<AkiSeries?>(null)
    var selectedSeasonID by mutableStateOf<Int?>(null)
    var showingProviderInsights by mutableStateOf<ProviderEntity?>(null)
    private var selectedGroupID by mutableStateOf<String?>(null)

    // Favorites — ID-only flows
    val favoriteChannelIDs: StateFlow<List<String>> = repository.getFavoriteChannelIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteMovieIDs: StateFlow<List<String>> = repository.getFavoriteMovieIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteSeriesIDs: StateFlow<List<String>> = repository.getFavoriteSeriesIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Data-driven browse collections.
    private var browseCatalog by mutableStateOf(TVBrowseCatalog(emptyList(), emptyList(), emptyList(), emptyList()))
    private var favoriteChannelsPrepared by mutableStateOf(false)
    private var favoriteMoviesPrepared by mutableStateOf(false)
    private var favoriteSeriesPrepared by mutableStateOf(false)
    var favoriteChannels by mutableStateOf<List<Channel>>(emptyList())
    var favoriteMovies by mutableStateOf<List<Movie>>(emptyList())
    var favoriteSeries by mutableStateOf<List<AkiSeries>>(emptyList())
    /**
     * onEach runs only for values from the repository, not for the stateIn initial empty list. An
     * empty history read from storage still counts as restored.
     */
    var recentHistory = repository.getHistory(100)
        .onEach {
            historyRestored = true
            logStartup("history_restored")
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val settings = repository.getSettings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)
    var epgEntries by mutableStateOf<Map<String, List<EPGEntry>>>(emptyMap())
    var currentTime by mutableStateOf(System.currentTimeMillis())
    var isPremium by mutableStateOf(false)
    var isPremiumLoading by mutableStateOf(true)
    var activeLicenseKey by mutableStateOf<String?>(null)
    var activeLicenseDeviceCount by mutableStateOf<Int?>(null)
    var licenseActionMessage by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)
    var isEPGLoading by mutableStateOf(false)
    var isEPGSyncingInBackground by mutableStateOf(false)
    var connectionAlerts by mutableStateOf<List<AkiConnectionAlert>>(emptyList())
    var showConnectionModal by mutableStateOf(false)
    var isCheckingConnections by mutableStateOf(false)
    private var connectionCheckMessage by mutableStateOf<String?>(null)
    var isLicenseStatusLoading by mutableStateOf(false)
    var isLinkingLicense by mutableStateOf(false)
    var isUnlinkingLicense by mutableStateOf(false)
    var globalSearchText by mutableStateOf("")
    var searchResultsPrograms by mutableStateOf<List<EPGEntry>>(emptyList())
    var isSearchingPrograms by mutableStateOf(false)

    // Native VOD player
    val playerSession = AkiPlayerSession(application)
    var playbackConnectionNotice by mutableStateOf<String?>(null)
    private var playbackConnectionBlocked by mutableStateOf(false)
    internal val playbackConnectionMonitor = PlaybackConnectionMonitor(
        context = application,
        scope = viewModelScope,
        platform = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "firetv" else "androidtv",
        applyNotice = { notice, blocked ->
            playbackConnectionNotice = notice
            playbackConnectionBlocked = blocked
        },
        fetchStatus = { provider ->
            if (!provider.sourceKind.equals("xtream", ignoreCase = true)) {
                // Only xtream sources report connection counts; every other source kind yields a
                // null pair.
                null to null
            } else {
                val status = repository.checkProviderConnectionStatus(provider)
                // Counts are used only when the message is exactly "Active"; any other status
                // yields nulls.
                if (status.message == "Active") status.activeConnections to status.maxConnections
                else null to null
            }
        }
    )
    private val savedVodPositions = mutableMapOf<String, Long>()

    init {
        observePlaybackConnections()
        observeFavoriteCatalogs()

        viewModelScope.launch {
            // The combine emits right away because every StateFlow starts with a value, so the
            // first restore can run with empty history and provider lists. Collecting `providers`
            // here also keeps that WhileSubscribed flow active for the life of this coroutine.
            combine(
                snapshotFlow { currentScreen },
                recentHistory,
                providers
            ) { screen: AkiScreen, history: List<PlaybackHistoryEntity>, providerRows: List<ProviderEntity> ->
                Triple(screen, history, providerRows)
            }.collectLatest { (screen: AkiScreen, history: List<PlaybackHistoryEntity>, providerRows: List<ProviderEntity>) ->
                if (
                    screen != AkiScreen.Landing &&
                    (screen != AkiScreen.Home || !homePrepared)
                ) {
                    // Restore runs only on Landing, or on Home before it has been prepared. Once
                    // Home is prepared, later history or provider changes do not reload the
                    // catalog here.
                    return@collectLatest
                }

                // collectLatest cancels an in-flight restore when the screen, history or providers
                // change, so any step below may be cut short and repeated.
                providersRestored = true
                logStartup("providers_restored")

                val localChannels = repository.getAllChannels()
                val localMovies = repository.getAllMovies()
                channels = localChannels
                movies = localMovies
                // Only channels and movies are filled here; series is emptied and marked not
                // restored.
                series = emptyList()
                channelsRestored = true
                moviesRestored = true
                seriesRestored = false
                logStartup("catalog_fast_shelves_restored")

                // Continue items are computed from the clock value held at this moment, not a
                // fresh time read.
                homeContinueItems = homeContinueItems(currentTime, history, providerRows)
                homePrepared = true
                logStartup("home_restored")

                val restoredGroups = repository.getChannelGroups()
                groups = restoredGroups
                groupsRestored = true
                logStartup("groups_restored")
            }
        }

        checkEntitlement()

        // Once a second: refresh the clock, save VOD progress every 5 s while
        // playing, and advance the player position.
        viewModelScope.launch {
            // Starting at 0 makes the first check pass on the first tick that is playing on
            // VODPlayer. After that, a save at t=10_000 blocks the next one until t≥15_000.
            var lastVODProgressSave = 0L
            while (true) {
                // The loop has no exit of its own and stops only when viewModelScope is cancelled.
                delay(1000L)

                currentTime = System.currentTimeMillis()

                if (
                    currentScreen == AkiScreen.VODPlayer &&
                    playerSession.isPlaying.value &&
                    currentTime - lastVODProgressSave >= 5_000L
                ) {
                    saveCurrentVodProgress()
                    lastVODProgressSave = currentTime
                }

                // Update the player position only while media is playing.
                if (playerSession.isPlaying.value) {
                    // Checked separately from the save, so position updates also happen outside
                    // the VOD player screen.
                    playerSession.updatePosition()
                }
            }
        }

        // Clear catalog and selection state when no provider exists.
        viewModelScope.launch {
            // This collects the repository flow directly rather than `providers`, so the reset
            // still runs when no UI is subscribed and that StateFlow has stopped sharing.
            repository.getProviders().collect { providersList ->
                if (providersList.isEmpty()) {
                    catalogDownloadError = null
                    channels = emptyList()
                    movies = emptyList()
                    series = emptyList()
                    groups = emptyList()
                    favoriteChannels = emptyList()
                    favoriteMovies = emptyList()
                    favoriteSeries = emptyList()
                    homeContinueItems = emptyList()
                    browseCatalog = TVBrowseCatalog(emptyList(), emptyList(), emptyList(), emptyList())
                    // Clearing homePrepared lets the restore block above run again on Home once a
                    // provider is added.
                    homePrepared = false
                    channelsRestored = false
                    moviesRestored = false
                    seriesRestored = false
                    groupsRestored = false
                    epgEntries = emptyMap()
                    connectionAlerts = emptyList()
                    isEPGLoading = false
                    isEPGSyncingInBackground = false
                    selectedProvider = null
                    showingMovieDetails = null
                    showingSeriesDetails = null
                    selectedSeasonID = null
                    showingProviderInsights = null
                    selectedGroupID = null
                    cachedChannelOwners = emptyMap()
                    loadedSeriesSeasons = emptyMap()
                    // This is a plain mutable set, so it is cleared in place rather than replaced.
                    loadedEPGProviders.clear()
                }
            }
        }

        viewModelScope.launch {
            repository.getProviders()
                .combine(repository.startupCatalogChanges()) { providerRows, _ ->
                    providerRows.map { provider ->
                        Triple(
                            provider.lastSyncDate,
                            provider.xtreamSyncFingerprint,
                            provider.manualCategoryOrderID
                        )
                    }
                }
                .distinctUntilChangedBy { signatures -> signatures }
                .collectLatest { signatures ->
                    restoreStartupCatalogIfCurrent(signatures)
                }
        }
    }

    // Content refresh state (not EPG — separate tracking)
    var providerRefreshMessage by mutableStateOf<String?>(null)
    private var providerRefreshMessageID by mutableStateOf<Long?>(null)

    // Provider management
    var providerAddError by mutableStateOf<String?>(null)
    private var isVerifyingProvider by mutableStateOf(false)

    private val cloudSyncMutex = Mutex()
    var cloudSyncMessage by mutableStateOf<String?>(null)

    /**
     * A counter held in Compose state alongside the preparation request.
     */
    private var playbackResolutionGeneration by mutableStateOf(0)
    private inner class PreparationRequest(
        val token: Long,
        val key: String,
        val title: String,
        val subtitle: String
    ) {
        val jobs = mutableListOf<Deferred<Unit>>()
        // Atomic so that concurrent preparation jobs can share this flag without the main-thread
        // state.
        val applied = AtomicBoolean(false)
    }

    internal var vodStartPositionMs by mutableStateOf(0L)
    private val vodPreparationGate = VodPreparationGate()
    private var vodPreparation by mutableStateOf<PreparationRequest?>(null)
    private var preparationOrigin = AkiScreen.Landing
    private var loadedSeriesSeasons by mutableStateOf<Map<String, AkiSeries>>(emptyMap())
    /**
     * Not Compose state, so changes here do not trigger recomposition.
     */
    internal val loadedEPGProviders = mutableSetOf<String>()
    private val channelEPGJobs = mutableMapOf<String, Job>()
    /**
     * Keyed by channel, parallel to channelEPGJobs.
     */
    private val channelEPGRetryAfter = mutableMapOf<String, Long>()
}
