/*
 * Holds the app's screen state as Compose snapshot state and StateFlows, and runs loading,
 * playback, entitlement and cloud sync through one repository. Startup work is launched from init.
 * Provider changes and catalog-change keys feed a library load, which applyPreparedLibrary
 * publishes before it marks the catalog restored. Favourite and continue lists are rebuilt from
 * the browse catalog, and a one-second ticker saves VOD progress. Background work is tracked by
 * Job fields plus generation counters or gate tokens, so a newer request cancels or outranks an
 * older one before that one writes shared state. Premium status combines the store and backend
 * checks and gates cloud sync.
 */
package com.norronix.app

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.AkiDatabase
import com.norronix.app.data.DataRepository
import com.norronix.app.data.PreparedTVLibrary
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.data.entities.SettingsEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.CloudContentIdentity
import com.norronix.app.models.ConnectionUsageMessage
import com.norronix.app.models.Episode
import com.norronix.app.models.ExternalSubtitleSource
import com.norronix.app.models.Movie
import com.norronix.app.models.ProgramEntry
import com.norronix.app.models.Season
import com.norronix.app.models.Series
import com.norronix.app.models.TVBrowseCatalog
import com.norronix.app.models.VodPreparation
import com.norronix.app.models.VodPreparationGate
import com.norronix.app.networking.PlaybackConnectionMonitor
import com.norronix.app.playback.AkiPlayerSession
import com.norronix.app.playback.PlaybackState
import com.norronix.app.security.ProviderCredentialStore
import com.norronix.app.ui.components.AkiTVCardActions
import com.norronix.app.ui.screens.AndroidTVContinueItem
import com.norronix.app.watchlist.WatchlistCloudSync
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.getCustomerInfoWith
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

// State holder for the app: background job handles, startup bookkeeping, and the
// observable state and flows that the screens read and update.
class AkiViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Every database read, network refresh and cloud push in this class goes through this
     * repository, which is built from the DAO, the credential store and the application context.
     */
    internal val repository = DataRepository(
        AkiDatabase.getDatabase(application).akiDao(),
        ProviderCredentialStore(application),
        application
    )

    /**
     * Monotonic base for every elapsed_ms value logged during startup, so wall-clock changes do
     * not skew the timings.
     */
    private val startupStartedAt = SystemClock.elapsedRealtime()
    /**
     * Names of stages already logged. Set.add returns false for a repeat, which is how logStartup
     * logs each stage at most once.
     */
    private val startupStages = mutableSetOf<String>()

    /**
     * Set by refreshAllFromNetwork to true only when no provider needed a download, then reported
     * as cache_complete in the home-visible metrics.
     */
    internal var startupCacheComplete = false

    // State UI Navigation & Main
    var currentScreen by mutableStateOf(AkiScreen.Landing)

    /**
     * Null when no action sheet is open. showCardActions also leaves it null when the requested id
     * is not in the loaded list.
     */
    var cardActions by mutableStateOf<AkiTVCardActions?>(null)

    var cardActionError by mutableStateOf<String?>(null)
    var catalogDownloadError by mutableStateOf<String?>(null)
    /**
     * Only the view model and its helper files may change this flag. Screens can read it but not
     * write it.
     */
    var catalogSetupRequired by mutableStateOf(false)
        internal set
    var isLoading by mutableStateOf(false)
    var isLoadingDetails by mutableStateOf(false)

    // Screen-readiness flags
    var homePrepared by mutableStateOf(false)
        internal set
    /**
     * Cleared to an empty list by the no-provider collector in init; elsewhere it is written by
     * code with internal access.
     */
    var homeContinueItems by mutableStateOf<List<AndroidTVContinueItem>>(emptyList())
        internal set
    /**
     * Becomes true on the first emission of recentHistory, even an empty list, so an empty history
     * still counts as restored.
     */
    var historyRestored by mutableStateOf(false)
        private set
    var providersRestored by mutableStateOf(false)
        internal set
    /**
     * This and the movies, series and groups flags are set together only in applyPreparedLibrary,
     * after the lists they guard have been assigned.
     */
    var channelsRestored by mutableStateOf(false)
        private set
    var moviesRestored by mutableStateOf(false)
        private set
    var seriesRestored by mutableStateOf(false)
        private set
    var groupsRestored by mutableStateOf(false)
        private set

    /**
     * Started eagerly with an empty list, so providers.value reads empty until the first database
     * emission arrives; code that needs the stored list awaits repository.getProviders().first()
     * instead.
     */
    val providers: StateFlow<List<ProviderEntity>> = repository.getProviders()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var movies by mutableStateOf<List<Movie>>(emptyList())
    var series by mutableStateOf<List<Series>>(emptyList())
    /**
     * Channel id to owning provider id, taken from the prepared library. The EPG loaders check it
     * first and fall back to matching the "<providerId>-ch-" prefix.
     */
    private var cachedChannelOwners: Map<String, String> = emptyMap()
    var groups by mutableStateOf<List<ChannelGroup>>(emptyList())

    // Selection State
    var selectedChannel by mutableStateOf<Channel?>(null)
    var selectedMovie by mutableStateOf<Movie?>(null)
    var selectedSeries by mutableStateOf<Series?>(null)
    var selectedEpisode by mutableStateOf<Episode?>(null)
    var selectedProvider by mutableStateOf<ProviderEntity?>(null)
    var showingMovieDetails by mutableStateOf<Movie?>(null)
        internal set
    var showingSeriesDetails by mutableStateOf<Series?>(null)
        internal set
    var selectedSeasonID by mutableStateOf<String?>(null)
        internal set
    var showingProviderInsights by mutableStateOf<ProviderEntity?>(null)
        internal set
    var selectedGroupID by mutableStateOf<String?>(null)

    // Series Seasons list cache state
    var loadedSeriesSeasons by mutableStateOf<Map<String, List<Season>>>(emptyMap())
        private set

    // Favorites — ID-only flows
    val favoriteChannelIDs: StateFlow<List<String>> = repository.getFavoriteChannelIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteMovieIDs: StateFlow<List<String>> = repository.getFavoriteMovieIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val favoriteSeriesIDs: StateFlow<List<String>> = repository.getFavoriteSeriesIDs()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Data-driven browse collections.
    var browseCatalog by mutableStateOf(TVBrowseCatalog(emptyList(), emptyList(), emptyList(), emptyList()))
        internal set
    /**
     * Reset to false by applyPreparedLibrary before a new catalog is published; while any is
     * false, isRestoringScreen reports Landing, Search and Favorites as restoring.
     */
    internal var favoriteChannelsPrepared by mutableStateOf(false)
    internal var favoriteMoviesPrepared by mutableStateOf(false)
    internal var favoriteSeriesPrepared by mutableStateOf(false)
    var favoriteChannels by mutableStateOf<List<Channel>>(emptyList())
        internal set
    var favoriteMovies by mutableStateOf<List<Movie>>(emptyList())
        internal set
    var favoriteSeries by mutableStateOf<List<Series>>(emptyList())
        internal set
    /**
     * Holds the latest 100 history entries. onEach runs on every emission, but logStartup keeps
     * the stage log to the first one.
     */
    var recentHistory = repository.getHistory(100)
        .onEach {
            historyRestored = true
            logStartup("history_restored")
        }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * WhileSubscribed(5000) stops the upstream five seconds after the last collector leaves; the
     * value is null until settings are first read.
     */
    val settings = repository.getSettings()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // Guides State
    var epgEntries by mutableStateOf<Map<String, List<ProgramEntry>>>(emptyMap())
    /**
     * Refreshed each second by the ticker in init; the VOD save interval is measured against it in
     * milliseconds.
     */
    var currentTime by mutableStateOf(System.currentTimeMillis())

    // Premium Gating stats
    var isPremium by mutableStateOf(false)
        internal set
    var isPremiumLoading by mutableStateOf(true)
        internal set
    /**
     * The two sources of premium are kept apart so that losing one leaves the other. isPremium is
     * recomputed as storePremium || backendPremium, e.g. unlinking a licence falls back to
     * storePremium.
     */
    internal var storePremium = false
    internal var backendPremium = false
    var activeLicenseKey by mutableStateOf<String?>(null)
        internal set
    var activeLicenseDeviceCount by mutableStateOf<Int?>(null)
        private set
    var licenseActionMessage by mutableStateOf<String?>(null)
    var showPaywall by mutableStateOf(false)
    var isEPGLoading by mutableStateOf(false)
    var isEPGSyncingInBackground by mutableStateOf(false)

    // Connection & Status Validation states
    var connectionAlerts by mutableStateOf<List<ProviderConnectionStatus>>(emptyList())
    var showConnectionModal by mutableStateOf(false)
    var isCheckingConnections by mutableStateOf(false)
    var connectionCheckMessage by mutableStateOf<String?>(null)

    // License State
    var isLicenseStatusLoading by mutableStateOf(false)
        private set
    var isLinkingLicense by mutableStateOf(false)
    var isUnlinkingLicense by mutableStateOf(false)
    /**
     * Becomes true only after a licence status fetch or an unlink succeeds, and is passed to the
     * watchlist configuration so the watchlist can tell an unknown status from a missing licence.
     */
    private var watchlistLicenseStatusKnown = false

    // Search & Global Search state
    var globalSearchText by mutableStateOf("") // Current search query text string
    var searchResultsPrograms by mutableStateOf<List<ProgramEntry>>(emptyList())
    var isSearchingPrograms by mutableStateOf(false)
    /**
     * The pending programme search, cancelled by each new performGlobalSearch call.
     */
    private var programSearchJob: Job? = null
    /**
     * Incremented on each search call; a finishing job clears isSearchingPrograms only while its
     * captured number is still the latest.
     */
    private var programSearchGeneration: Int = 0

    // Native VOD player
    val playerSession = AkiPlayerSession(application)
    var playbackConnectionNotice by mutableStateOf<String?>(null)
    var playbackConnectionBlocked by mutableStateOf(false)
    /**
     * The platform tag is chosen from the device manufacturer. The counts callback returns active
     * and maximum connections only for xtream sources whose status message is exactly "Active";
     * any other source or status gives a pair of nulls.
     */
    internal val playbackConnectionMonitor = PlaybackConnectionMonitor(
        context = application,
        scope = viewModelScope,
        platform = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "firetv" else "androidtv",
        onNotice = { notice, blocked ->
            playbackConnectionNotice = notice
            playbackConnectionBlocked = blocked
        },
        counts = { provider ->
            if (!provider.sourceKind.equals("xtream", ignoreCase = true)) {
                null to null
            } else {
                // A fresh repository status check runs on every counts request, so its cost recurs
                // each time the monitor asks.
                val status = repository.checkProviderConnectionStatus(provider)
                if (status.message == "Active") status.activeConnections to status.maxConnections
                else null to null
            }
        }
    )
    /**
     * Incremented by beginVodPreparation. It is part of the playback snapshot, so every new
     * preparation produces a snapshot that differs from the last one even when the selection looks
     * the same.
     */
    var playbackResolutionGeneration by mutableStateOf(0)
    /**
     * Start offset in milliseconds, written by selectMovie just before the player screen is shown.
     */
    internal var vodStartPositionMs by mutableStateOf(0L)
    /**
     * beginVodPreparation takes a token from this gate. Later steps compare their token with
     * isCurrent and drop their work once a newer preparation or a cancel has replaced it.
     */
    internal val vodPreparationGate = VodPreparationGate()
    var vodPreparation: VodPreparation? by mutableStateOf(null)
        private set
    /**
     * The screen to return to on cancel. It is captured only when no preparation is showing, so a
     * retry or an episode hand-off keeps the first origin.
     */
    private var preparationOrigin = AkiScreen.Landing
    /**
     * Set by markVodLoaded and cleared at each preparation. saveCurrentVodProgress saves only the
     * title whose id matches it, so nothing is saved before the stream loads.
     */
    internal var loadedVodContentID: String? = null
    /**
     * Positions in milliseconds keyed by content id. getSavedPosition checks this first;
     * triggerCloudSync clears it after pulling history so that the pulled records take over.
     */
    internal val savedVodPositions: MutableMap<String, Long> = mutableMapOf()
    /**
     * The most recent history write. Each save joins the previous one, and selectMovie and
     * flushCloudHistory join it so that reads see the latest position.
     */
    internal var historySaveJob: Job? = null

    private var resumeHistoryJob: Job? = null
    private var channelPlaybackJob: Job? = null
    private var movieDetailsJob: Job? = null
    private var seriesDetailsJob: Job? = null
    private var vodSelectionJob: Job? = null
    /**
     * The lambda that restarts the current preparation; finish and cancel clear it, so
     * retryVodPreparation then does nothing.
     */
    private var preparationRetry: (() -> Unit)? = null

    // Content refresh state (not EPG — separate tracking)
    var providerRefreshMessage: String? by mutableStateOf(null)
        private set
    /**
     * Identifies which provider providerRefreshMessage belongs to, so a screen can show the
     * message next to that provider only.
     */
    var providerRefreshMessageID: String? by mutableStateOf(null)
        private set

    // Provider management
    var providerAddError: String? by mutableStateOf(null)
    var isVerifyingProvider by mutableStateOf(false)
    /**
     * True only when a verification run set isLoading itself, so cancelling or finishing that run
     * resets isLoading without touching a refresh started elsewhere.
     */
    private var verificationOwnsCatalogLoading = false
    private var providerVerificationJob: Job? = null
    /**
     * Bumped by every verification start and by cancel; a run's finally resets shared state only
     * if its captured value still matches.
     */
    private var providerVerificationGeneration = 0L
    internal var hasInitialSyncHappened = false

    /**
     * A sync request flag. It is set before checking for a running sync, and the running loop
     * repeats while it is set, so no request is lost.
     */
    private var pendingCloudSync = false
    private var cloudRetryJob: Job? = null
    private var cloudSyncJob: Job? = null
    private var historyUploadJob: Job? = null
    private var catalogRefreshJob: Job? = null
    var cloudSyncMessage by mutableStateOf<String?>(null)
        private set
    /**
     * Serialises sync bodies, so a sync started by the retry timer waits for any body still
     * holding the lock.
     */
    private val cloudSyncMutex = Mutex()

    /**
     * Provider ids whose recent guide has been merged into epgEntries; cleared when the last
     * provider is removed.
     */
    internal val loadedEPGProviders = mutableSetOf<String>()
    /**
     * At most one in-flight short-EPG job per channel id; each job removes its own entry when it
     * ends.
     */
    private val channelEPGJobs = mutableMapOf<String, Job>()
    /**
     * Channel id to the epoch millisecond before which a channel that returned no programmes is
     * not asked again.
     */
    private val channelEPGRetryAfter = mutableMapOf<String, Long>()
    /**
     * The bulk guide load for the selected group; a new group selection cancels it.
     */
    private var categoryEPGJob: Job? = null

    // The init blocks come after every property: viewModelScope runs on Main.immediate, so a
    // collector started here may read any of them at once.
    init {
        // Both observers start first, so their collectors are running before any of the later
        // launches update the state they read.
        observePlaybackConnections()
        observeFavoriteCatalogs()

        // Each provider list marks providers restored and loads the cached guide; the first
        // non-empty list also starts one network refresh.
        viewModelScope.launch {
            repository.getProviders().collect(ProvidersFlowCollector(this@AkiViewModel))
        }

        // Continue items are prepared once every restore step is done, and again whenever the
        // catalog, history or providers change.
        viewModelScope.launch {
            combine(
                snapshotFlow(CatalogSnapshot(this@AkiViewModel)),
                recentHistory,
                providers,
                CatalogHistorySourcesCombiner()
            ).collectLatest(CatalogPreparedCollector(this@AkiViewModel))
        }

        // Starts the backend and store entitlement checks together with the other startup work
        // instead of waiting for a screen to request them.
        checkEntitlement()

        // Once a second: refresh the clock, save VOD progress every 5 s while
        // playing, and advance the player position.
        viewModelScope.launch {
            // Starting at 0 makes the first playing tick save at once, since currentTime minus 0
            // exceeds 5000; after that a save is due only when 5 s have passed since the last one.
            var lastVODProgressSave = 0L
            while (true) {
                delay(1000L)

                currentTime = System.currentTimeMillis()

                // Example: with saves at t=10 000 ms, the ticks at 11 000 to 14 000 are skipped
                // and the tick at 15 000 saves. If playback pauses, the clock keeps advancing, so
                // the first playing tick afterwards saves at once.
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
                    playerSession.updatePosition()
                }
            }
        }

        // Clear catalog and selection state when no provider exists.
        viewModelScope.launch {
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
                    // The restored flags are left as they are: the startup pipeline below sets
                    // them for the empty library too, and clearing them here could land after it.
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
                    // The EPG provider set is cleared as well, so a provider added later loads its
                    // guide again instead of being treated as already loaded.
                    loadedEPGProviders.clear()
                }
            }
        }

        // Provider lists and catalog changes are mapped to a key; distinctUntilChangedBy drops
        // emissions whose key is unchanged, and collectLatest cancels a library load still running
        // when a new key arrives.
        viewModelScope.launch {
            repository.getProviders()
                .combine(repository.startupCatalogChanges(), StartupCatalogKeyMapper(this@AkiViewModel))
                .distinctUntilChangedBy(StartupCatalogKeySelector)
                .collectLatest { signatures ->
                    loadAndApplyLibrary(signatures)
                }
        }
    }

    /**
     * Logs the elapsed time and build the first time a stage name is seen; later calls with the
     * same name do nothing.
     */
    internal fun logStartup(stage: String) {
        if (startupStages.add(stage)) {
            Log.i("AkiStartupTiming", "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - startupStartedAt} build=${BuildConfig.VERSION_CODE}")
        }
    }

    /**
     * Logs the home-visible metrics at most once. The JSON is built on the calling thread from the
     * current state, then logged and sent on the IO dispatcher so the network call does not block
     * the caller.
     */
    fun logStartupVisible() {
        if ("home_visible" in startupStages) return
        logStartup("home_visible")
        // Computed separately from logStartup's reading, so it can differ from the logged stage
        // time by a few milliseconds.
        val elapsed = SystemClock.elapsedRealtime() - startupStartedAt
        val platform = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "fire_tv" else "android_tv"
        val metrics = JSONObject()
            .put("platform", platform)
            .put("build", BuildConfig.VERSION_CODE)
            .put("elapsed_ms", elapsed)
            .put("cache_complete", startupCacheComplete)
            .put("channels", channels.size)
            .put("movies", movies.size)
            .put("series", series.size)
            .toString()
        viewModelScope.launch(Dispatchers.IO) {
            Log.i("AkiStartupTiming", metrics)
            sendStartupTelemetry(metrics)
        }
    }

    /** Builds the action sheet for a card of the given kind ("movie", "series", otherwise a channel). */
    fun showCardActions(kind: String, id: String) {
        // Series cards match history by the mapped parent id, because episodes are stored with
        // their series as parent. Other kinds match either the mapped content id or the raw stored
        // id. Example: a movie card with id "m1" matches an entry whose channelID is "m1"
        // directly.
        val historyEntry = recentHistory.value.firstOrNull {
            if (kind == "series") it.parentID?.let { parentID -> localHistoryID(parentID) } == id
            else localHistoryID(it.channelID, it.parentID) == id || it.channelID == id
        }
        // Null when no history entry matches, so only cards with history receive a remove action.
        val removeHistory: (() -> Unit)? = historyEntry?.let { entry ->
            { viewModelScope.launch { RemoveContinueHistoryAction(this@AkiViewModel, entry, kind).invoke() }; Unit }
        }
        // Stays null when the id is not found in the loaded movies, series or channels, so a stale
        // card opens no sheet.
        cardActions = when (kind) {
            "movie" -> movies.firstOrNull { it.id == id }?.let { movie ->
                AkiTVCardActions(
                    title = movie.name,
                    playLabel = if (historyEntry != null) "Resume" else "Play",
                    play = { selectMovie(movie) },
                    details = { openMovieDetails(movie) },
                    isFavorite = favoriteMovieIDs.value.any { it == movie.id },
                    toggleFavorite = { toggleMovieFavorite(movie.id) },
                    remove = removeHistory
                )
            }
            "series" -> series.firstOrNull { it.id == id }?.let { show ->
                AkiTVCardActions(
                    title = show.name,
                    playLabel = if (historyEntry != null) "Resume Episode" else "View Episodes",
                    play = SeriesCardPlayAction(historyEntry, this, show),
                    details = { openSeriesDetails(show) },
                    isFavorite = favoriteSeriesIDs.value.any { it == show.id },
                    toggleFavorite = { toggleSeriesFavorite(show.id) },
                    remove = removeHistory
                )
            }
            else -> channels.firstOrNull { it.id == id }?.let { channel ->
                AkiTVCardActions(
                    title = channel.name,
                    playLabel = "Watch Live",
                    play = {
                        selectChannel(channel); currentScreen = AkiScreen.LivePlayer
                    },
                    details = null,
                    isFavorite = favoriteChannelIDs.value.any { it == channel.id },
                    toggleFavorite = { toggleFavorite(channel.id) },
                    remove = removeHistory
                )
            }
        }
    }

    /** True while the data the given screen depends on is still being restored. */
    fun isRestoringScreen(screen: AkiScreen): Boolean = when (screen) {
        // The home, search and favourites screens need every restore and prepare flag, ten in all.
        // The per-kind screens below need only providers, their own content list and the groups.
        AkiScreen.Landing,
        AkiScreen.Search,
        AkiScreen.Favorites -> !favoriteChannelsPrepared ||
            !favoriteMoviesPrepared ||
            !favoriteSeriesPrepared ||
            !homePrepared ||
            !historyRestored ||
            !providersRestored ||
            !channelsRestored ||
            !moviesRestored ||
            !seriesRestored ||
            !groupsRestored
        AkiScreen.Live -> !providersRestored || !channelsRestored || !groupsRestored
        AkiScreen.Movies -> !providersRestored || !moviesRestored || !groupsRestored
        AkiScreen.Series -> !providersRestored || !seriesRestored || !groupsRestored
        else -> false
    }

    /**
     * Returns at once while a check is running, so repeated taps do not start parallel checks; the
     * message from the previous check is cleared before the new one starts.
     */
    fun checkAllConnections(providerList: List<ProviderEntity>, forceShow: Boolean = false, showResultsModal: Boolean = true) {
        if (isCheckingConnections) return
        isCheckingConnections = true
        connectionCheckMessage = null
        viewModelScope.launch {
            checkProviderConnections(providerList, showResultsModal, forceShow)
        }
    }

    /**
     * Each favourites list is rebuilt from the browse catalog whenever the catalog or the
     * favourite IDs change. collectLatest drops a rebuild when a newer catalog or id emission
     * arrives.
     */
    private fun observeFavoriteCatalogs() {
        // snapshotFlow re-reads the catalog whenever the snapshot state it reads changes;
        // combining it with the favourite id flow re-runs the rebuild when either side changes.
        viewModelScope.launch {
            combine(
                snapshotFlow(FavoriteChannelsCatalogSupplier(this@AkiViewModel)),
                favoriteChannelIDs,
                ::pairFavoriteCatalog
            ).collectLatest { applyFavoriteCatalogs(it) }
        }

        viewModelScope.launch {
            combine(
                snapshotFlow(FavoriteMoviesCatalogSupplier(this@AkiViewModel)),
                favoriteMovieIDs,
                FavoriteMovieIdsCombiner()::invoke
            ).collectLatest(FavoriteMoviesCollector(this@AkiViewModel)::invoke)
        }

        viewModelScope.launch {
            combine(
                snapshotFlow(BrowseCatalogGetter(this@AkiViewModel)::invoke),
                favoriteSeriesIDs,
                FavoriteSeriesIdsCombiner()::invoke
            ).collectLatest(FavoriteSeriesCollector(this@AkiViewModel)::invoke)
        }
    }

    /**
     * Runs the backend web check and the store check as two independent coroutines, so either can
     * finish first and each updates its own premium source.
     */
    fun checkEntitlement() {
        viewModelScope.launch {
            refreshWebPurchaseStatus()
        }
        viewModelScope.launch {
            // The loading flag is cleared here when the store is not configured or the call
            // throws; otherwise the store handlers receive this view model to finish the check.
            isPremiumLoading = true
            try {
                if (Purchases.isConfigured) {
                    Purchases.sharedInstance.getCustomerInfoWith(
                        EntitlementErrorHandler(this@AkiViewModel),
                        EntitlementInfoHandler(this@AkiViewModel)
                    )
                } else {
                    isPremiumLoading = false
                }
            } catch (e: Exception) {
                Log.e("AkiEntitlement", "Entitlement check exception: ${e.message}")
                isPremiumLoading = false
            }
        }
    }

    /**
     * Asks the backend for this device's entitlement on the IO dispatcher with a 15 s call
     * timeout. A non-2xx reply gives false, and a missing is_premium flag also gives false. On
     * true it also fetches the licence and starts a cloud sync.
     */
    suspend fun refreshWebPurchaseStatus(): Boolean {
        return try {
            val webPremium = withContext(Dispatchers.IO) {
                val deviceId = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                val backendURL = BuildConfig.AKI_API_BASE_URL.trimEnd('/')
                val request = Request.Builder()
                    .url("$backendURL/v1/entitlement/$deviceId")
                    .build()

                val client = okhttp3.OkHttpClient.Builder()
                    .callTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                    .build()

                // use closes the response body whichever path leaves the block, including the
                // early false return.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) return@withContext false
                    val body = response.body?.string().orEmpty()
                    // A body that is not JSON throws here; the outer catch then returns false
                    // before backendPremium or isPremium are touched, so the previous premium
                    // state stays.
                    val json = org.json.JSONObject(body)
                    json.optBoolean("is_premium", false)
                }
            }

            // Recomputed from both sources, so a false web reply still leaves premium on when the
            // store granted it.
            backendPremium = webPremium
            isPremium = storePremium || webPremium
            if (webPremium) {
                isPremium = true
                fetchLicenseKey()
                triggerCloudSync()
            }
            webPremium
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns at once while a status fetch, link or unlink is running, so the three licence
     * operations never overlap.
     */
    fun fetchLicenseKey() {
        if (isLicenseStatusLoading || isLinkingLicense || isUnlinkingLicense) return
        isLicenseStatusLoading = true
        viewModelScope.launch {
            try {
                val status: JSONObject = withContext(Dispatchers.IO) { fetchLicenseStatus() }
                if (status.optBoolean("has_license", false)) {
                    watchlistLicenseStatusKnown = true
                    activeLicenseKey = status.optString("license_key").takeIf { it.isNotBlank() }
                    // Takes the first field present among three accepted names; if none is present
                    // the count becomes null rather than 0.
                    val deviceCount = if (status.has("devices_count")) {
                        status.optInt("devices_count")
                    } else if (status.has("device_count")) {
                        status.optInt("device_count")
                    } else if (status.has("active_devices")) {
                        status.optInt("active_devices")
                    } else {
                        null
                    }
                    activeLicenseDeviceCount = deviceCount
                    // Only a non-blank key grants backend premium; has_license with a blank key
                    // records the status but leaves premium as it was.
                    if (activeLicenseKey != null) {
                        backendPremium = true
                        isPremium = true
                        triggerCloudSync()
                    }
                } else {
                    // No licence: the key and device count are cleared and the watchlist is
                    // reconfigured, but backend premium is left as it was.
                    watchlistLicenseStatusKnown = true
                    activeLicenseKey = null
                    syncWatchlist()
                    activeLicenseDeviceCount = null
                }
                // Reported after either branch succeeds; any exception falls through to the error
                // message instead.
                licenseActionMessage = "License status refreshed."
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                licenseActionMessage = "Unable to refresh license status. Check your connection and retry."
            } finally {
                isLicenseStatusLoading = false
            }
        }
    }

    /**
     * Shares the guard with fetch and unlink. The linking flag and message are set here before the
     * action coroutine takes over with the caller's callback.
     */
    fun submitLicenseKey(licenseKey: String, onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        if (isLinkingLicense || isUnlinkingLicense || isLicenseStatusLoading) return
        isLinkingLicense = true
        licenseActionMessage = null
        viewModelScope.launch {
            SubmitLicenseKeyAction(licenseKey, this@AkiViewModel, onResult).invoke()
        }
    }

    /**
     * Returns when no key is linked, since there is nothing to deactivate on the backend.
     */
    fun unlinkLicense() {
        if (isUnlinkingLicense || isLinkingLicense || isLicenseStatusLoading) return
        val activeKey = activeLicenseKey ?: return
        isUnlinkingLicense = true
        licenseActionMessage = null
        viewModelScope.launch {
            try {
                val unlinkSuccess = withContext(Dispatchers.IO) { deactivateLicense(activeKey) }
                if (unlinkSuccess) {
                    watchlistLicenseStatusKnown = true
                    activeLicenseKey = null
                    activeLicenseDeviceCount = null
                    // After a successful unlink, premium falls back to the store source alone, and
                    // checkEntitlement then asks both sources again.
                    backendPremium = false
                    isPremium = storePremium
                    syncWatchlist()
                    licenseActionMessage = "This device was unlinked."
                    checkEntitlement()
                } else {
                    licenseActionMessage = "Unable to unlink this device. Try again."
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                licenseActionMessage = "Unable to unlink this device. Check your connection and retry."
            } finally {
                isUnlinkingLicense = false
            }
        }
    }

    /**
     * Each call cancels the previous search and clears its results before deciding whether to
     * search, so stale results never remain under a new query.
     */
    fun performGlobalSearch(query: String) {
        globalSearchText = query

        programSearchJob?.cancel()
        searchResultsPrograms = emptyList()
        val generation = ++programSearchGeneration
        isSearchingPrograms = false

        // A trimmed query under two characters searches nothing. For example, " a " trims to "a",
        // so it returns with the loading flag already false.
        if (query.trim().length < 2) return

        // Programme search is debounced briefly before querying the repository.
        isSearchingPrograms = true
        programSearchJob = viewModelScope.launch {
            try {
                // A 250 ms wait acts as a debounce: typing another character cancels this job
                // during the delay, before the repository is queried.
                delay(250)
                val matchedPrograms = repository.searchPrograms(query)
                // Results are kept only if the query text is still the same, so a slower search
                // for an older query cannot overwrite a newer one.
                if (globalSearchText == query) {
                    searchResultsPrograms = matchedPrograms
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("AkiSearch", "Programme search unavailable; catalogue results remain available")
            } finally {
                // Example: a search for "ab" gets generation 1, then a search for "abc" gets
                // generation 2. When the cancelled first job's finally runs it sees 2 and leaves
                // the flag on for the newer search.
                if (programSearchGeneration == generation) {
                    isSearchingPrograms = false
                }
            }
        }
    }

    /**
     * Combines player state, the playback snapshot and providers into one stream for the
     * connection collector, so a change in any of the three re-evaluates the monitored target.
     */
    private fun observePlaybackConnections() {
        viewModelScope.launch {
            combine(
                playerSession.state,
                snapshotFlow {
                    PlaybackConnectionSnapshot(
                        screen = currentScreen,
                        playbackGeneration = playbackResolutionGeneration,
                        channel = selectedChannel,
                        movie = selectedMovie,
                        episode = selectedEpisode,
                        series = selectedSeries,
                        licenseKey = activeLicenseKey
                    )
                },
                providers
            ) { state, snapshot, providers ->
                // The collector reads the content IDs at 0..2, the series ID at 3 and the licence
                // key at 4; all null leaves the monitor without a target.
                val details = when {
                    // Outside the live and VOD player screens, and while the player is idle or
                    // stopped, all five slots are null, so no stream is reported as in use.
                    snapshot.screen !in setOf(AkiScreen.LivePlayer, AkiScreen.VODPlayer) -> {
                        List(5) { null }
                    }
                    state == PlaybackState.Idle || state == PlaybackState.Stopped -> {
                        List(5) { null }
                    }
                    else -> listOf(
                        snapshot.channel?.id,
                        snapshot.movie?.id,
                        snapshot.episode?.id,
                        snapshot.series?.id,
                        snapshot.licenseKey
                    )
                }
                // The collector receives the raw state as well as the slots, so it can tell a
                // stopped player from one that has no selection.
                Triple(state, details, providers)
            }.collect(PlaybackConnectionCollector(this@AkiViewModel))
        }
    }

    /**
     * The monitor is stopped before the superclass clears the view model, so it stops before its
     * coroutines are torn down with viewModelScope.
     */
    override fun onCleared() {
        playbackConnectionMonitor.stop()
        super.onCleared()
    }

    /**
     * Refreshes the player position first so the saved value is current. Negative positions are
     * clamped to 0 and the milliseconds are stored as seconds, e.g. 90 500 ms becomes 90.5.
     * Channel positions are not kept in the memory cache.
     */
    fun savePlaybackProgress(
        contentId: String,
        name: String,
        url: String,
        logo: String?,
        type: String,
        parentId: String? = null
    ) {
        playerSession.updatePosition()
        val resumePositionMillis = playerSession.currentPosition.value.coerceAtLeast(0L)
        if (type != "channel") {
            savedVodPositions[contentId] = resumePositionMillis
        }
        val entity = PlaybackHistoryEntity(
            channelID = contentId,
            channelName = name,
            streamURL = url,
            thumbnailURL = logo,
            lastPlayedAt = System.currentTimeMillis(),
            positionSeconds = resumePositionMillis / 1000.0,
            parentID = parentId,
            contentType = type
        )
        // Each save waits for the one before it so history writes stay in order.
        val previousSaveJob = historySaveJob
        // The previous job is captured before the field is replaced, so each new write can join
        // the one queued before it and history writes land in call order.
        historySaveJob = viewModelScope.launch {
            SavePlaybackProgressAction(previousSaveJob, this@AkiViewModel, entity)()
        }
    }

    /**
     * Saves only on the VOD player screen, and only for the selection whose id equals
     * loadedVodContentID, so a title that is still loading cannot overwrite its saved position
     * with 0.
     */
    fun saveCurrentVodProgress() {
        if (currentScreen != AkiScreen.VODPlayer) return
        // Only save for the title whose stream is actually loaded in the player.
        selectedMovie?.takeIf { it.id == loadedVodContentID }?.let { movie ->
            savePlaybackProgress(movie.id, movie.name, movie.streamURL, movie.posterURL, "movie")
        }
        selectedEpisode?.takeIf { it.id == loadedVodContentID }?.let { episode ->
            savePlaybackProgress(
                episode.id,
                episode.title,
                episode.streamURL,
                selectedSeries?.coverURL,
                "episode",
                selectedSeries?.id
            )
        }
    }

    /**
     * Returns the in-memory position when there is one. Otherwise it loads the local record and,
     * for a loaded movie or episode, the record under its cloud id, and takes the one with the
     * later lastPlayedAt. Seconds become milliseconds, e.g. 754.2 gives 754 200; with no record it
     * returns 0.
     */
    suspend fun getSavedPosition(contentId: String): Long {
        savedVodPositions[contentId]?.let { return it }
        val savedEntity = repository.getHistoryForContent(contentId)

        // Find by matching content
        val movie = movies.find { it.id == contentId }
        // Episodes are found only in seasons already fetched, so an episode from a series never
        // opened here has no stream URL and no cloud lookup.
        val episode = loadedSeriesSeasons.values.flatten().flatMap { it.episodes }.find { it.id == contentId }

        val streamURL = movie?.streamURL ?: episode?.streamURL
        // Without a stream URL no cloud id can be derived, so only the local record under the
        // given id is considered.
        val cloudEntity = if (streamURL == null) {
            null
        } else {
            val cloudID = repository.cloudContentID(
                id = contentId,
                kind = if (movie != null) "movie" else "episode",
                providers = providers.value,
                streamURL = streamURL
            )
            repository.getHistoryForContent(cloudID)
        }
        val bestPosition = listOfNotNull(savedEntity, cloudEntity).maxByOrNull { it.lastPlayedAt }

        return bestPosition?.let { (it.positionSeconds * 1000).toLong() } ?: 0L
    }

    /**
     * Reads providers once from the database, then builds the browse catalog on the Default
     * dispatcher to keep catalog work off the main thread. The favourite flags are reset before
     * the new catalog is published, so the favourite screens show as restoring until their lists
     * are rebuilt.
     */
    internal suspend fun applyPreparedLibrary(library: PreparedTVLibrary) {
        val startedAt = SystemClock.elapsedRealtime()
        val loadedProviders = repository.getProviders().first()
        val providerIDs = loadedProviders.map(ProviderEntity::id)
        val preparedCatalog = withContext(Dispatchers.Default) {
            buildPreparedBrowseCatalog(library, providerIDs)
        }
        favoriteChannelsPrepared = false
        favoriteMoviesPrepared = false
        favoriteSeriesPrepared = false
        Log.i("AkiStartupTiming", "browse_prepared elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
        browseCatalog = preparedCatalog
        // The catalog must hold an all-providers entry under the null key; getValue throws
        // NoSuchElementException if that key is missing.
        val immutableMovies = preparedCatalog.moviesByProvider.getValue(null).titles
        // This is an identity check: the reordered library is persisted in the background only
        // when the catalog holds a different list instance than the library.
        if (immutableMovies !== library.movies) {
            viewModelScope.launch { persistOrderedLibrary(loadedProviders, library, immutableMovies) }
        }
        cachedChannelOwners = library.channelOwners
        channels = library.channels
        movies = library.movies
        series = library.series
        groups = library.groups
        // The restored flags are set after every list is assigned, so a screen that sees a flag
        // set also sees its data.
        channelsRestored = true
        logStartup("channels_restored")
        moviesRestored = true
        logStartup("movies_restored")
        seriesRestored = true
        logStartup("series_restored")
        groupsRestored = true
        logStartup("groups_restored")
        // The watchlist is synced after the flags are set, so it can publish the catalog once all
        // three restore checks pass.
        syncWatchlist()
    }

    /**
     * Loads the stored library for the current providers and publishes it through
     * applyPreparedLibrary.
     */
    private suspend fun syncFromCache() {
        val prov = repository.getProviders().first()
        val library = repository.loadPreparedLibrary(prov, true)
        applyPreparedLibrary(library)
    }

    /**
     * Only one refresh runs at a time: while a refresh is active, callers receive the same Job and
     * can join it instead of starting another.
     */
    internal fun refreshAllFromNetwork(providerList: List<ProviderEntity>): Job {
        catalogRefreshJob?.takeIf { it.isActive }?.let { return it }
        val job = viewModelScope.launch {
            catalogDownloadError = null
            // Loading is needed when any non-XMLTV provider has never been refreshed or lacks a
            // complete stored catalog. Example: one xtream source with a refresh time and a
            // complete catalog plus one XMLTV source gives false, so nothing is downloaded.
            isLoading = providerList.any { provider ->
                provider.sourceKind != "xmltv" &&
                    !(provider.lastRefreshedAt != null && repository.hasCompleteCatalog(provider.id))
            }
            startupCacheComplete = !isLoading
            logStartup(if (isLoading) "catalog_download_needed" else "complete_cache_network_skipped")
            // With nothing to download, setup is marked done and the job ends without touching the
            // EPG flags or the cached library.
            if (!isLoading) {
                catalogSetupRequired = false
                return@launch
            }
            isEPGLoading = true
            try {
                // The cache is published before any download, so stored content is visible while
                // the network work runs.
                syncFromCache()
                // Each provider's failure is caught inside the loop, so one failing source still
                // lets the remaining sources download.
                providerList.forEach { provider ->
                    try {
                        // Download when the provider was never refreshed or its stored catalog is incomplete
                        val requiresDownload = channels.isEmpty() && movies.isEmpty() && series.isEmpty() &&
                            provider.lastRefreshedAt == null ||
                            provider.lastRefreshedAt == null ||
                            !repository.hasCompleteCatalog(provider.id)

                        if (requiresDownload) {
                            // A detected offset is stored only while the provider's shift is 0.
                            // Example: a detected 2 with a stored 0 becomes 2, while a stored 1 is
                            // kept over a detected 2.
                            val detectedOffset = repository.detectProviderEpgOffset(provider.id)
                            if (detectedOffset != 0 && provider.epgTimeShiftHours == 0) {
                                repository.updateProviderEpgOffset(provider.id, detectedOffset)
                            }
                            val refreshed = repository.refreshProvider(provider)
                            // A null result counts as a failure only for non-XMLTV sources; an
                            // XMLTV source reports no catalog error.
                            if (refreshed == null && provider.sourceKind != "xmltv") {
                                catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                            }
                        } else {
                            android.util.Log.i("AkiStartup", "Provider ${provider.name} catalog information loaded directly from local storage. Skipping network fetch.")
                        }
                    } catch (error: Exception) {
                        catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                        Log.e("AkiViewModel", "Provider refresh failed for ${provider.name}", error)
                    }
                }
                // The library is published again after the downloads, so newly fetched content
                // replaces the first cached view.
                syncFromCache()
                // Every provider is marked loaded even when it has no entries; putAll replaces a
                // channel's list when two providers supply the same channel id.
                providerList.forEach { provider ->
                    val entries = repository.getRecentEPGForAllChannels(provider.id)
                    loadedEPGProviders += provider.id
                    if (entries.isNotEmpty()) epgEntries = epgEntries.toMutableMap().apply { putAll(entries) }
                }
            } finally {
                isEPGLoading = false
                // Also runs on failure or cancellation: the setup flag is recomputed from the
                // current provider list, so it stays true while any non-XMLTV source lacks a
                // complete catalog.
                catalogSetupRequired = providers.value.any { provider ->
                    provider.sourceKind != "xmltv" && !repository.hasCompleteCatalog(provider.id)
                }
                isLoading = false
                syncWatchlist()
            }
        }
        catalogRefreshJob = job
        return job
    }

    /**
     * The isLoading check is inside the coroutine, so a refresh requested during another load
     * returns without touching any state.
     */
    fun refreshProvider(provider: ProviderEntity) {
        viewModelScope.launch {
            if (isLoading) return@launch
            Log.i("AkiCatalog", "UI refresh requested provider=${provider.id} name=${provider.name} kind=${provider.sourceKind}")
            isLoading = true
            catalogDownloadError = null
            // The message id is set before the message is cleared, so the UI knows which provider
            // the coming result belongs to.
            providerRefreshMessageID = provider.id
            providerRefreshMessage = null
            try {
                Log.i("AkiCatalog", "Detecting EPG offset provider=${provider.id}")
                val detectedShift = repository.detectProviderEpgOffset(provider.id)
                if (detectedShift != 0 && provider.epgTimeShiftHours == 0) {
                    repository.updateProviderEpgOffset(provider.id, detectedShift)
                }
                Log.i("AkiCatalog", "Starting repository refresh provider=${provider.id}")
                val snapshot = repository.refreshProvider(provider)
                // A null snapshot is shown both on the provider and as the general catalog error;
                // only a successful refresh republishes the library.
                if (snapshot == null) {
                    providerRefreshMessage = "Full catalog download failed. Check the source connection and retry."
                    catalogDownloadError = providerRefreshMessage
                } else {
                    Log.i("AkiCatalog", "Repository refresh complete provider=${provider.id} groups=${snapshot.groups.size} channels=${snapshot.channels.size} movies=${snapshot.movies.size} series=${snapshot.series.size}")
                    syncFromCache()
                    providerRefreshMessage = "Catalog refreshed."
                }
            } catch (e: CancellationException) { throw e } catch (e: Exception) {
                providerRefreshMessage = "Refresh failed. Check the source connection and retry."
                catalogDownloadError = "Catalog download incomplete. Retry the source refresh in Sources."
                Log.e("AkiViewModel", "Provider refresh failed for ${provider.name}", e)
            } finally {
                // Setup stays required while any non-XMLTV source lacks a complete catalog.
                catalogSetupRequired = providers.value.any { candidate ->
                    candidate.sourceKind != "xmltv" && !repository.hasCompleteCatalog(candidate.id)
                }
                isLoading = false
                syncWatchlist()
                Log.i("AkiCatalog", "UI refresh finished provider=${provider.id}")
            }
        }
    }

    /**
     * Bumping the generation first means the cancelled job's finally skips its reset, so the state
     * is reset here instead, and isLoading only if the verification had set it.
     */
    fun cancelProviderVerification() {
        providerVerificationGeneration += 1L
        providerVerificationJob?.cancel()
        providerVerificationJob = null
        isVerifyingProvider = false
        if (verificationOwnsCatalogLoading) isLoading = false
        verificationOwnsCatalogLoading = false
        providerAddError = null
    }

    /**
     * Refuses to run during another verification or a catalog load. The captured generation lets a
     * cancel or a newer run take precedence over this one's cleanup.
     */
    fun addProvider(name: String, kind: String, endpoint: String, user: String?, pass: String?, onSuccess: () -> Unit) {
        if (isVerifyingProvider) return
        if (isLoading) {
            providerAddError = "A catalog refresh is running. Wait for it to finish, then retry."
            return
        }
        val generation = ++providerVerificationGeneration
        providerAddError = null
        isVerifyingProvider = true
        providerVerificationJob = viewModelScope.launch {
            try {
                val verified = repository.verifyProvider(kind, endpoint, user, pass)
                // Checks for cancellation right after verification, so a cancel during the network
                // check stops before the provider is saved.
                ensureActive()
                if (!verified) {
                    providerAddError = "Unable to verify this source. Check the credentials and URL, then retry."
                    return@launch
                }

                hasInitialSyncHappened = true
                val newProvider = repository.saveProvider(name, kind, endpoint, user, pass)
                // Ownership is recorded before isLoading is set, so a cancel arriving between the
                // two still resets the loading flag.
                verificationOwnsCatalogLoading = true
                catalogSetupRequired = kind != "xmltv"
                isLoading = true
                val snapshot = repository.refreshProvider(newProvider)
                // XMLTV sources continue with a null snapshot; other kinds stop here with the
                // provider saved but the error shown.
                if (snapshot == null && kind != "xmltv") {
                    providerAddError = "Source saved, but the full catalog download failed. Retry from Sources."
                    catalogDownloadError = providerAddError
                    return@launch
                }

                syncFromCache()
                catalogSetupRequired = providers.value.any { provider ->
                    provider.sourceKind != "xmltv" && !repository.hasCompleteCatalog(provider.id)
                }
                // forceShow is true so the connection result for the new source is shown even when
                // no problem is found.
                checkAllConnections(listOf(newProvider), true)
                triggerCloudSync()
                onSuccess()
            } catch (t: CancellationException) {
                throw t
            } catch (t: Exception) {
                providerAddError = "Unable to connect the source. Check your connection and try again."
            } finally {
                // Only the latest run resets shared state; a run overtaken by a cancel or a newer
                // verification leaves it alone.
                if (generation == providerVerificationGeneration) {
                    if (verificationOwnsCatalogLoading) isLoading = false
                    verificationOwnsCatalogLoading = false
                    isVerifyingProvider = false
                    providerVerificationJob = null
                }
            }
        }
    }

    /**
     * Without premium, only the first source can be added. Example: with one provider saved and no
     * premium, the paywall opens instead of onAllowed.
     */
    fun tryAddProvider(onAllowed: () -> Unit) {
        val currentList = providers.value
        if (!isPremium && currentList.isNotEmpty()) showPaywall = true else onAllowed()
    }

    fun updateProvider(provider: ProviderEntity) { viewModelScope.launch { repository.updateProvider(provider) } }

    /**
     * Unlike addProvider, the loading flags are set before the coroutine starts, so a refresh
     * requested in the meantime sees isLoading and stops.
     */
    fun updateProviderAndRefresh(provider: ProviderEntity, onSuccess: () -> Unit) {
        if (isVerifyingProvider) return
        if (isLoading) {
            providerAddError = "A catalog refresh is running. Wait for it to finish, then retry."
            return
        }
        val generation = providerVerificationGeneration + 1
        providerVerificationGeneration = generation
        providerAddError = null
        isVerifyingProvider = true
        verificationOwnsCatalogLoading = true
        isLoading = true
        providerVerificationJob = viewModelScope.launch {
            try {
                val okSource = repository.verifyProvider(
                    provider.sourceKind,
                    provider.endpoint,
                    provider.username,
                    provider.password
                )
                coroutineContext.ensureActive()
                if (!okSource) {
                    providerAddError = "Unable to verify this source. Check the credentials and URL, then retry."
                    return@launch
                }

                repository.updateProvider(provider)
                val updatedCatalog = repository.refreshProvider(provider)
                // The cache is republished only after a successful refresh; the selected provider
                // is replaced so screens show the updated fields.
                if (updatedCatalog != null) syncFromCache()
                if (selectedProvider?.id == provider.id) selectedProvider = provider
                // XMLTV sources continue to the connection check even when no catalog came back.
                if (updatedCatalog == null && provider.sourceKind != "xmltv") {
                    providerAddError =
                        "Provider saved, but its catalog could not be refreshed. Check the connection and retry."
                    return@launch
                }

                checkAllConnections(listOf(provider), true)
                triggerCloudSync()
                onSuccess()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                providerAddError = "Unable to update the source. Check your connection and try again."
            } finally {
                // Only the most recent verification run resets the shared state.
                if (generation == providerVerificationGeneration) {
                    isLoading = false
                    syncWatchlist()
                    isVerifyingProvider = false
                    verificationOwnsCatalogLoading = false
                    providerVerificationJob = null
                }
            }
        }
    }

    fun addMockProvider() {
        viewModelScope.launch {
            repository.saveProvider("Test Provider", "xtream", "http://example.com", "user", "pass")
        }
    }

    /**
     * When this removes the last provider, the empty-list collector in init clears the catalog and
     * selection state.
     */
    fun deleteProvider(provider: ProviderEntity) {
        viewModelScope.launch {
            repository.deleteProvider(provider.id)
        }
    }

    fun updateEPGOffset(providerID: String, hours: Int) {
        viewModelScope.launch {
            repository.updateProviderEpgOffset(providerID, hours)
        }
    }

    /**
     * Applies the offset to the primary provider from settings; with no settings or no primary id,
     * nothing changes.
     */
    fun updatePrimaryEPGOffset(hours: Int) {
        viewModelScope.launch {
            val id = repository.getSettings().first()?.primaryProviderID ?: return@launch
            repository.updateProviderEpgOffset(id, hours)
        }
    }

    /**
     * The provider id is the text before the first "-ch-". Example: "p1-ch-42" gives "p1"; an id
     * without that marker is used whole, matches no provider, and yields 0.
     */
    fun getOffsetForChannel(channelID: String): Int {
        val providerID = channelID.split("-ch-").firstOrNull() ?: return 0
        return providers.value.firstOrNull { it.id == providerID }?.epgTimeShiftHours ?: 0
    }

    /**
     * Entries hold epoch seconds, and a channel counts as usable only when one entry covers now.
     * The end is exclusive: an entry from 100 to 200 covers 150 but not 200.
     */
    private fun hasUsableEPG(channelID: String): Boolean {
        val now = System.currentTimeMillis() / 1000
        val entries = epgEntries[channelID] ?: return false
        return entries.any { it.startDateEpoch <= now && it.endDateEpoch > now }
    }

    /**
     * The new state is the inverse of the current StateFlow value. Premium users also push
     * favourites to the cloud before the general sync.
     */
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

    /**
     * Coalesces history uploads: the first call starts a 15 s timer, and later calls during that
     * wait only mark the sync as pending.
     */
    internal fun scheduleHistorySync() {
        pendingCloudSync = true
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

    /**
     * Cancels the waiting timer and syncs now, after the last queued history write has finished,
     * so the upload includes it.
     */
    fun flushCloudHistory() {
        historyUploadJob?.cancel()
        historyUploadJob = null
        viewModelScope.launch {
            historySaveJob?.join()
            triggerCloudSync()
        }
    }

    /**
     * Configures the watchlist with the current device, licence and premium state. The catalog is
     * published only when providers, movies and series are restored and no load is running;
     * otherwise a plain sync runs.
     */
    private fun syncWatchlist() {
        viewModelScope.launch {
            val watchlist = WatchlistCloudSync.get(getApplication())
            try {
                val deviceID = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                watchlist.configure(deviceID, activeLicenseKey, isPremium, watchlistLicenseStatusKnown)
                if (providersRestored && moviesRestored && seriesRestored && !isLoading) watchlist.publishCatalog(movies, series)
                else watchlist.sync()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // Sync failures are ignored.
            }
        }
    }

    /**
     * Runs the watchlist sync for every user; the cloud sync below runs only for premium users.
     */
    fun triggerCloudSync() {
        syncWatchlist()
        if (!isPremium) return

        // The request is recorded before checking for an active job, so a running loop picks it up
        // on its next pass.
        pendingCloudSync = true
        if (cloudSyncJob?.isActive == true) return

        cloudSyncJob = viewModelScope.launch {
            cloudSyncMutex.lock()
            try {
                // Repeat while another sync was requested during the current run
                do {
                    pendingCloudSync = false
                    if (!isPremium) break
                    val deviceId = DeviceIdentityManager.getOrCreateDeviceID(getApplication())
                    // A changed provider list or any incomplete non-XMLTV catalog triggers a
                    // refresh that the sync waits for, plus one more pass if needed. If catalogs
                    // are still incomplete, check throws, and the failure path below schedules a
                    // retry.
                    val providerChanged = repository.pullProvidersFromCloud(deviceId)
                    val providerList = repository.getProviders().first()
                    val catalogsReady = providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }
                    if (providerChanged || !catalogsReady) {
                        refreshAllFromNetwork(providerList).join()
                        // One more refresh pass if some catalogs are still incomplete
                        if (!providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }) {
                            refreshAllFromNetwork(providerList).join()
                        }
                        check(providerList.all { it.sourceKind == "xmltv" || repository.hasCompleteCatalog(it.id) }) { "Shared library preparation is incomplete" }
                    }
                    // Premium may have been lost during the refresh, so it is checked again before
                    // history and settings are exchanged.
                    if (!isPremium) break
                    repository.pullHistoryFromCloud(deviceId)
                    repository.pullSettingsFromCloud(deviceId)
                    // Cleared after the pull so that getSavedPosition reads the merged history
                    // instead of positions cached before the pull.
                    savedVodPositions.clear()
                    // Pushes follow the pulls, so the cloud receives the merged local state.
                    repository.pushHistoryToCloud(deviceId)
                    repository.pushSettingsToCloud(deviceId)
                    repository.pushProvidersToCloud(deviceId)
                    cloudSyncMessage = null
                    // A successful pass cancels any retry still waiting from an earlier failure.
                    cloudRetryJob?.cancel()
                } while (pendingCloudSync)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // On failure the request stays pending and one retry is scheduled 30 s later,
                // replacing any earlier retry timer.
                cloudSyncMessage = "Cloud sync unavailable. Your library and playback progress are saved on this TV. Retrying shortly."
                licenseActionMessage = cloudSyncMessage
                pendingCloudSync = true
                cloudRetryJob?.cancel()
                cloudRetryJob = viewModelScope.launch {
                    delay(30_000L)
                    triggerCloudSync()
                }
            } finally {
                cloudSyncMutex.unlock()
            }
        }
    }

    /**
     * Only URLs with the custom scheme need resolving; others are returned unchanged. On failure
     * the player session learns whether the error was a connection-limit error, and the caller
     * receives null.
     */
    suspend fun preparePlaybackURL(
        rawURL: String,
        onRetry: () -> Unit
    ): String? {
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

    /**
     * A new selection cancels the previous resolution. After it resumes, the job checks that this
     * channel is still selected before starting playback, so an older channel cannot start.
     */
    fun selectChannel(channel: Channel) {
        selectedChannel = channel
        selectedMovie = null
        channelPlaybackJob?.cancel()
        channelPlaybackJob = viewModelScope.launch {
            val playbackURL = preparePlaybackURL(channel.streamURL, ChannelRetryAction(this@AkiViewModel, channel)::invoke) ?: return@launch
            coroutineContext.ensureActive()
            if (selectedChannel?.id != channel.id) return@launch
            playerSession.play(
                url = playbackURL,
                title = channel.name,
                artworkURL = channel.logoURL
            )
        }
        // History and the channel's guide load run in a separate coroutine, which the next channel
        // selection does not cancel.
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

    /**
     * Progress is saved first because saving reads the current selection and loaded id, which the
     * following steps clear. Pending VOD jobs are cancelled, the player stops and the generation
     * is bumped. The returned token identifies this preparation.
     */
    private fun beginVodPreparation(title: String, artwork: String?, retry: () -> Unit): Long {
        saveCurrentVodProgress()
        vodSelectionJob?.cancel()
        resumeHistoryJob?.cancel()
        // The origin is kept only when no preparation is showing, so retries and hand-offs return
        // to the screen where playback started.
        if (vodPreparation == null) preparationOrigin = currentScreen
        playerSession.stop()
        selectedMovie = null
        selectedEpisode = null
        playbackResolutionGeneration += 1
        loadedVodContentID = null
        preparationRetry = retry
        val token = vodPreparationGate.begin()
        vodPreparation = VodPreparation(token, title, artwork)
        return token
    }

    /**
     * A stale token is ignored; otherwise the visible preparation shows the given message or a
     * default one.
     */
    fun failVodPreparation(token: Long, message: String? = null) {
        if (!vodPreparationGate.isCurrent(token)) return
        vodPreparation = vodPreparation?.copy(
            error = message
                ?: "Could not resume this title. Check your source connection and try again."
        )
    }

    /**
     * Only the current token can dismiss the preparation, so a late finish from an older request
     * cannot hide a newer one.
     */
    fun finishVodPreparation(token: Long) {
        if (!vodPreparationGate.isCurrent(token)) return
        vodPreparation = null
        preparationRetry = null
    }

    fun retryVodPreparation() {
        preparationRetry?.invoke()
    }

    /**
     * Cancelling the gate makes every outstanding token stale. The user returns to the origin
     * screen, with the player screen itself mapped to Landing.
     */
    fun cancelVodPreparation() {
        vodPreparationGate.cancel()
        vodSelectionJob?.cancel()
        resumeHistoryJob?.cancel()
        playerSession.stop()
        vodPreparation = null
        preparationRetry = null
        selectedMovie = null
        selectedEpisode = null
        currentScreen = if (preparationOrigin == AkiScreen.VODPlayer) AkiScreen.Landing else preparationOrigin
    }

    /**
     * Waits for any pending history write so the saved position is current. A blank stream URL
     * throws from require and ends in failVodPreparation.
     */
    fun selectMovie(movie: Movie, startPositionMs: Long? = null) {
        val request = beginVodPreparation(
            title = movie.name,
            artwork = movie.posterURL,
            retry = { selectMovie(movie, startPositionMs) },
        )
        vodSelectionJob = viewModelScope.launch {
            try {
                historySaveJob?.join()
                val resolvedMovie = repository.movieDetailsFromCache(movie)
                require(resolvedMovie.streamURL.isNotBlank())
                // An explicit start position wins over the saved one; negative values are clamped
                // to 0.
                val requestedStart = (startPositionMs ?: getSavedPosition(movie.id)).coerceAtLeast(0L)
                ensureActive()
                // The gate is checked after each suspending step, so a preparation replaced while
                // awaiting does not write its state.
                if (!vodPreparationGate.isCurrent(request)) return@launch
                loadedVodContentID = null
                vodStartPositionMs = requestedStart
                savedVodPositions[movie.id] = requestedStart
                // Writes the history entry with the start position in seconds, e.g. 754 200 ms
                // becomes 754.2.
                repository.addToHistory(
                    resolvedMovie.id,
                    resolvedMovie.name,
                    resolvedMovie.streamURL,
                    resolvedMovie.posterURL,
                    requestedStart / 1_000.0,
                    type = "movie",
                )
                ensureActive()
                if (!vodPreparationGate.isCurrent(request)) return@launch
                showingMovieDetails = null
                selectedMovie = resolvedMovie
                selectedEpisode = null
                selectedChannel = null
                // The screen switches last, after the selection fields are set, so the player
                // screen opens with the movie already selected.
                currentScreen = AkiScreen.VODPlayer
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failVodPreparation(request)
            }
        }
    }

    suspend fun subtitleSources(movie: Movie): List<ExternalSubtitleSource> =
        repository.fetchMovieExternalSubtitles(movie)

    /**
     * The passed movie is shown at once; the cached details replace it only if the same movie is
     * still showing.
     */
    fun openMovieDetails(movie: Movie) {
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

    /**
     * The artwork comes from the series selected at call time; the rest of the preparation runs in
     * the action with this request's token.
     */
    fun selectEpisode(episode: Episode, startPositionMs: Long? = null) {
        val request = beginVodPreparation(
            title = episode.title,
            artwork = selectedSeries?.coverURL,
            retry = { selectEpisode(episode, startPositionMs) },
        )
        vodSelectionJob = viewModelScope.launch {
            SelectEpisodeAction(episode, this@AkiViewModel, startPositionMs, request).invoke()
        }
    }

    /**
     * Resolves an id in three steps: a mapped id that names loaded content, then a cloud id
     * matched against loaded items, then the repository mapping whether or not it names loaded
     * content.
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
                    // Channels and movies recompute the cloud id from their stream URL; series are
                    // matched without one.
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
        // Falls back to the repository mapping even when no loaded item carries that id.
        return repository.localHistoryID(id, parentID, providers.value)
    }

    /**
     * The source is the provider whose id plus "-" prefixes the series id. Seasons come from the
     * cache, then from the series itself, then from the provider. The saved episode is matched by
     * local id, provider episode id or stream digest.
     */
    fun resumeEpisodeHistory(series: Series, history: PlaybackHistoryEntity) {
        val request = beginVodPreparation(series.name, series.coverURL) {
            resumeEpisodeHistory(series, history)
        }
        resumeHistoryJob = viewModelScope.launch {
            try {
                val provider = providers.value.firstOrNull { series.id.startsWith(it.id + "-") }
                    ?: error("Source unavailable")
                // Reuse known seasons before asking the provider again.
                val seasons = loadedSeriesSeasons[series.id]?.takeIf { it.isNotEmpty() }
                    ?: series.seasons.takeIf { it.isNotEmpty() }
                    ?: repository.fetchSeriesDetails(provider, series.providerSeriesID)
                val resumedSeries = repository.seriesDetailsFromCache(series).copy(seasons = seasons)
                coroutineContext.ensureActive()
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
                // selectEpisode starts a new preparation with a fresh token. The origin is kept
                // because a preparation is still showing, and the saved seconds become
                // milliseconds.
                loadedSeriesSeasons = loadedSeriesSeasons + (series.id to seasons)
                selectedSeries = resumedSeries
                showingSeriesDetails = null
                selectEpisode(episode, (history.positionSeconds * 1000).toLong())
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                failVodPreparation(request)
            }
        }
    }

    fun selectSeason(season: Season) {
        selectedSeasonID = season.id
    }

    /**
     * The details open at once with any known seasons. A provider fetch runs only when no seasons
     * are known; the first provider whose id prefixes the series id is used, or else the first
     * provider.
     */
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
        // The loading indicator shows only when seasons must be fetched and there is a provider to
        // fetch them from.
        isLoadingDetails = existingSeasons.isEmpty() && detailProvider != null
        seriesDetailsJob = viewModelScope.launch {
            try {
                val cached = repository.seriesDetailsFromCache(visibleSeries)
                // Stops if another series was opened while the cache was read, so one series'
                // details never replace another's.
                if (showingSeriesDetails?.id != series.id) return@launch
                selectedSeries = cached
                showingSeriesDetails = cached
                if (existingSeasons.isNotEmpty() || detailProvider == null) return@launch
                val seasons = repository.fetchSeriesDetails(detailProvider, series.providerSeriesID)
                // An empty fetch leaves the cached view as it is rather than showing a series with
                // no seasons.
                if (showingSeriesDetails?.id != series.id || seasons.isEmpty()) return@launch
                loadedSeriesSeasons = loadedSeriesSeasons + (series.id to seasons)
                val updated = cached.copy(seasons = seasons)
                selectedSeries = updated
                showingSeriesDetails = updated
                selectedSeasonID = seasons.firstOrNull()?.id
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                Log.w("AkiStalker", "Series details unavailable")
            } finally {
                // Only the series still showing clears the indicator, so an older job cannot turn
                // it off for a newer one.
                if (showingSeriesDetails?.id == series.id) isLoadingDetails = false
            }
        }
    }

    /**
     * Cancels the previous group's load first. A new job starts only when a group is selected and
     * at least one of its channels lacks a programme airing now.
     */
    fun loadEPGForSelectedCategory() {
        // Cancel any previously running bulk EPG job for the old category
        categoryEPGJob?.cancel()
        val groupID = selectedGroupID ?: return
        val currentChannelsInGroup = browseCatalog.live.channelsByCategory[groupID] ?: emptyList()
        if (currentChannelsInGroup.isEmpty()) return
        val count = currentChannelsInGroup.count { !hasUsableEPG(it.id) }
        if (count > 0) {
            categoryEPGJob = viewModelScope.launch {
                loadEPGForSelectedCategoryJob(groupID, count, currentChannelsInGroup)
            }
        }
    }

    /**
     * Fetches the short EPG of the group's channels that have no usable guide, a chunk at a time
     * per owning provider, and merges each chunk into epgEntries.
     */
    private suspend fun loadEPGForSelectedCategoryJob(groupID: String, count: Int, channels: List<Channel>) = coroutineScope {
        // The guide is fetched per owning provider for every channel that has no usable programme,
        // and each chunk is merged into epgEntries as it finishes.
        Log.i("AkiEPG", "Loading guide group=$groupID channels=$count")
        val categoryUpdates = ConcurrentHashMap<String, List<ProgramEntry>>()
        // Owners come from the cached index or the id prefix; channels with no known owner fall
        // under a null key that matches no provider and are skipped.
        channels.filter { !hasUsableEPG(it.id) }
            .groupBy { channel ->
                cachedChannelOwners[channel.id] ?: providers.value.find { channel.id.startsWith("${it.id}-ch-") }?.id
            }
            .forEach { (providerID, missing) ->
                val provider = providers.value.find { it.id == providerID } ?: return@forEach
                // Chunks of 12 channels, e.g. 30 channels give 12, 12 and 6. The accumulated
                // updates are merged after each chunk, so the guide fills in while the rest is
                // fetched.
                missing.chunked(12).forEach { chunk ->
                    loadEpgChunk(this, chunk, provider, categoryUpdates)
                    if (categoryUpdates.isNotEmpty()) epgEntries = epgEntries + categoryUpdates
                }
            }
    }

    /**
     * Skips the fetch when the channel already has a programme airing, a job is running for it, or
     * its retry wait has not passed.
     */
    fun loadEPGForChannel(channel: Channel) {
        if (hasUsableEPG(channel.id)) return
        if (channelEPGJobs[channel.id]?.isActive == true) return
        if (System.currentTimeMillis() < (channelEPGRetryAfter[channel.id] ?: 0L)) return

        // Look up the provider that owns this channel from the lightweight ownership index.
        val cachedProviderID = cachedChannelOwners[channel.id]
            ?: providers.value.find { channel.id.startsWith("${it.id}-ch-") }?.id
            ?: return
        // Both lookups must succeed. A channel whose owner is unknown, or whose provider was
        // removed, gets no guide request.
        val provider = providers.value.find { it.id == cachedProviderID } ?: return

        channelEPGJobs[channel.id] = viewModelScope.launch {
            try {
                // Extract the raw backend id from the prefixed channel id ("<providerId>-ch-<id>").
                val programs = repository.getShortEPG(provider, channel.id.substringAfter("-ch-"))
                if (programs.isNotEmpty()) {
                    val mutable = epgEntries.toMutableMap()
                    mutable[channel.id] = programs
                    epgEntries = mutable
                } else {
                    // An empty reply blocks new requests for this channel for 30 s, e.g. an empty
                    // reply at t=1 000 ms allows the next request from t=31 000 ms.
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

    fun updateSettings(newSettings: SettingsEntity) {
        viewModelScope.launch {
            repository.updateSettings(newSettings)
        }
    }

    /**
     * Marks which VOD stream is actually loaded; until this is called, progress saves skip the
     * selected title.
     */
    fun markVodLoaded(contentID: String) {
        loadedVodContentID = contentID
    }
}

/**
 * snapshotFlow emits only when this value changes by data-class equality, so a change to any
 * field, including the generation, re-emits the playback snapshot.
 */
private data class PlaybackConnectionSnapshot(
    val screen: AkiScreen,
    val playbackGeneration: Int,
    val channel: Channel?,
    val movie: Movie?,
    val episode: Episode?,
    val series: Series?,
    val licenseKey: String?
)
