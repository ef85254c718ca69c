package com.norronix.app

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.models.TVBrowseCatalog
import com.norronix.app.ui.components.AkiTVCardActions
import com.norronix.app.ui.screens.AndroidTVContinueItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class AkiViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Elapsed times in the startup log are measured from this point, when the view model is
     * constructed.
     */
    private val startupStartedAt = SystemClock.elapsedRealtime()

    private val startupStages = mutableSetOf<String>()

    internal var startupCacheComplete = false

    internal fun logStartup(stage: String) {
        // add returns false for a stage already seen, so each stage is logged at most once, with
        // the time of its first report.
        if (startupStages.add(stage)) {
            Log.i("AkiStartupTiming", "stage=$stage elapsed_ms=${SystemClock.elapsedRealtime() - startupStartedAt} build=61")
        }
    }

    fun logStartupVisible() {
        // The early return keeps the metrics line from being built and logged more than once.
        // logStartup alone would only skip the stage line.
        if ("home_visible" in startupStages) return
        logStartup("home_visible")
        val elapsed = SystemClock.elapsedRealtime() - startupStartedAt
        // Only a manufacturer of "Amazon" (any case) is reported as fire_tv. Every other device
        // counts as android_tv.
        val platform = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) "fire_tv" else "android_tv"
        // The counts are read on the calling thread, before the coroutine starts, so the log shows
        // the lists as they were when home became visible.
        val metrics = JSONObject()
            .put("platform", platform)
            .put("build", 61)
            .put("elapsed_ms", elapsed)
            .put("cache_complete", startupCacheComplete)
            .put("channels", channels.size)
            .put("movies", movies.size)
            .put("series", series.size)
            .toString()
        // Only the finished string is handed to the IO dispatcher. No state is read there.
        viewModelScope.launch(Dispatchers.IO) {
            Log.i("AkiStartupTiming", metrics)
        }
    }

    var currentScreen by mutableStateOf(AkiScreen.Landing)

    var cardActions by mutableStateOf<AkiTVCardActions?>(null)

    var cardActionError by mutableStateOf<String?>(null)

    /** Builds the action sheet for a card of the given kind ("movie", "series", otherwise a channel). */
    fun showCardActions(kind: String, id: String) {
        // Series match on the entry's parent, so an entry with a null parentID never matches a
        // series. Other kinds match either the combined history ID or the bare channelID.
        val historyEntry = recentHistory.value.firstOrNull {
            if (kind == "series") it.parentID?.let { parentID -> localHistoryID(parentID) } == id
            else localHistoryID(it.channelID, it.parentID) == id || it.channelID == id
        }
        // This stays null when nothing was played, so the sheet gets no remove-history action.
        val removeHistory: (() -> Unit)? = historyEntry?.let { entry ->
            { viewModelScope.launch { removeHistoryItem(entry, kind) }; Unit }
        }
        // If the id is not in the matching list, cardActions becomes null and no sheet is shown.
        cardActions = when (kind) {
            "movie" -> movies.firstOrNull { it.id == id }?.let { movie ->
                AkiTVCardActions(
                    title = movie.name,
                    primaryLabel = if (historyEntry != null) "Resume" else "Play",
                    onPrimary = { selectMovie(movie) },
                    onInfo = { openMovieDetails(movie) },
                    isFavorite = favoriteMovieIDs.value.any { it == movie.id },
                    onToggleFavorite = { toggleMovieFavorite(movie.id) },
                    onRemoveHistory = removeHistory
                )
            }
            "series" -> series.firstOrNull { it.id == id }?.let { show ->
                AkiTVCardActions(
                    title = show.name,
                    primaryLabel = if (historyEntry != null) "Resume Episode" else "View Episodes",
                    onPrimary = seriesResumeAction(historyEntry, this, show),
                    onInfo = { openSeriesDetails(show) },
                    isFavorite = favoriteSeriesIDs.value.any { it == show.id },
                    onToggleFavorite = { toggleSeriesFavorite(show.id) },
                    onRemoveHistory = removeHistory
                )
            }
            else -> channels.firstOrNull { it.id == id }?.let { channel ->
                AkiTVCardActions(
                    title = channel.name,
                    primaryLabel = "Watch Live",
                    onPrimary = {
                        selectChannel(channel); currentScreen = AkiScreen.LivePlayer
                    },
                    onInfo = null,
                    isFavorite = favoriteChannelIDs.value.any { it == channel.id },
                    onToggleFavorite = { toggleFavorite(channel.id) },
                    onRemoveHistory = removeHistory
                )
            }
        }
    }

    var catalogDownloadError by mutableStateOf<String?>(null)

    var catalogSetupRequired by mutableStateOf(true)
    var isLoading by mutableStateOf(false)
    var isLoadingDetails by mutableStateOf(false)
    var homePrepared by mutableStateOf(false)
        internal set
    var homeContinueItems by mutableStateOf<List<AndroidTVContinueItem>>(emptyList())
        private set
    var historyRestored by mutableStateOf(false)
        private set
    var providersRestored by mutableStateOf(false)
        internal set
    var channelsRestored by mutableStateOf(false)
        private set
    var moviesRestored by mutableStateOf(false)
        private set
    var seriesRestored by mutableStateOf(false)
        private set
    var groupsRestored by mutableStateOf(false)
        private set

    /** True while the data the given screen depends on is still being restored. */
    fun isRestoringScreen(screen: AkiScreen): Boolean = when (screen) {
        // These screens are treated as restoring until every favorites, home, history, provider
        // and catalog flag is set.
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
        // Each browse screen waits only on providers, groups and its own content list. Screens not
        // listed here never report restoring.
        AkiScreen.Live -> !providersRestored || !channelsRestored || !groupsRestored
        AkiScreen.Movies -> !providersRestored || !moviesRestored || !groupsRestored
        AkiScreen.Series -> !providersRestored || !seriesRestored || !groupsRestored
        else -> false
    }
    var channels by mutableStateOf<List<Channel>>(emptyList())
    var movies by mutableStateOf<List<Movie>>(emptyList())
    var series by mutableStateOf<List<Series>>(emptyList())
    var groups by mutableStateOf<List<ChannelGroup>>(emptyList())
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

    private val favoriteChannelIDs: StateFlow<List<String>>
    private val favoriteMovieIDs: StateFlow<List<String>>
    private val favoriteSeriesIDs: StateFlow<List<String>>

    var browseCatalog by mutableStateOf<TVBrowseCatalog?>(null)
        internal set

    internal var favoriteChannelsPrepared by mutableStateOf(false)
    internal var favoriteMoviesPrepared by mutableStateOf(false)
    internal var favoriteSeriesPrepared by mutableStateOf(false)
    var favoriteChannels by mutableStateOf<List<Channel>>(emptyList())
        internal set
    var favoriteMovies by mutableStateOf<List<Movie>>(emptyList())
        internal set
    var favoriteSeries by mutableStateOf<List<Series>>(emptyList())
        internal set

    private var recentHistory: StateFlow<List<PlaybackHistoryEntity>>

}
