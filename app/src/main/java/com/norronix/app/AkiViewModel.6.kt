package com.norronix.app

import android.app.Application
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.norronix.app.data.DataRepository
import com.norronix.app.data.PreparedTVLibrary
import com.norronix.app.data.entities.CachedChannelEntity
import com.norronix.app.data.entities.CachedMovieEntity
import com.norronix.app.data.entities.CachedSeriesEntity
import com.norronix.app.data.entities.ChannelGroupEntity
import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.Episode
import com.norronix.app.models.Movie
import com.norronix.app.models.Series
import com.norronix.app.models.scopedCategoryID
import com.norronix.app.networking.PlaybackConnectionMonitor
import com.norronix.app.playback.AkiPlayerSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AkiViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = DataRepository(
        application,
        OkHttpContentService(
            UserAgent.forRegistry(application),
            com.norronix.app.metadata.EdgeOneTMDBMetadataProvider().takeIf { BuildConfig.TMDB_READ_ACCESS_TOKEN.isNotBlank() }
        )
    )
    val providers: StateFlow<List<ProviderEntity>> =
        repository.providers.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    private var cachedChannelOwners: Map<String, String> = emptyMap()
    private val playbackConnectionMonitor = PlaybackConnectionMonitor(application)
    val playerSession = AkiPlayerSession(
        scope = viewModelScope,
        context = application,
        networkMonitor = PlaybackConnectionMonitor(application)
    )
    private var loadedVodContentID: String? = null
    private var historySaveJob: Job? = null
    private val savedVodPositions = mutableMapOf<String, Long>()

    init {
        observePlaybackConnections()
    }

    private fun observePlaybackConnections() {
        viewModelScope.launch {
            combine(
                playerSession.state,
                snapshotFlow {
                    // snapshotFlow emits only when this value differs from the last one, so
                    // playbackGeneration is included to make a restart of the same channel or
                    // title count as a change.
                    PlaybackConnectionSnapshot(
                        screen = currentScreen,
                        playbackGeneration = playbackGeneration,
                        channel = selectedChannel,
                        movie = selectedMovie,
                        episode = selectedEpisode
                    )
                },
                providers
            ) { state, snapshot, providers ->
                when {
                    // Leaving the player screens turns monitoring off whatever state the player is
                    // in.
                    snapshot.screen !in setOf(AkiScreen.TVPlayer, AkiScreen.VODPlayer) -> {
                        null to "disabled"
                    }
                    // With nothing playing there is no target to monitor, so the monitor gets a
                    // null target and waits.
                    state == PlaybackState.Idle || state == PlaybackState.Stopped -> {
                        null to "waiting"
                    }
                    else -> resolveMonitoredPlaybackTarget(
                        screen = snapshot.screen,
                        areas = playbackAreas,
                        channel = snapshot.channel,
                        movie = snapshot.movie,
                        episode = snapshot.episode,
                        providers = providers
                    ) to "monitoring"
                }
            }.collect { (target, reason) ->
                playbackConnectionMonitor.update(target, reason = reason)
            }
        }
    }

    /**
     * The monitor is stopped before the scope is torn down by super.
     */
    override fun onCleared() {
        playbackConnectionMonitor.stop()
        super.onCleared()
    }

    fun savePlaybackProgress(
        contentId: String,
        name: String,
        url: String,
        logo: String?,
        type: String,
        parentId: String? = null
    ) {
        // Refresh the session position first so the saved value is current, and clamp negative
        // positions to zero.
        playerSession.updatePosition()
        val resumePositionMillis = playerSession.currentPosition.value.coerceAtLeast(0L)
        // Channels are not kept in the in-memory resume map because only VOD titles resume.
        if (type != "channel") {
            savedVodPositions[contentId] = resumePositionMillis
        }
        // Position is stored in seconds, so 90500 ms becomes 90.5.
        val entity = PlaybackHistoryEntity(
            id = contentId,
            name = name,
            streamURL = url,
            logoURL = logo,
            lastPlayedAt = System.currentTimeMillis(),
            positionSeconds = resumePositionMillis / 1000.0,
            parentID = parentId,
            type = type
        )
        // Each save waits for the one before it so history writes stay in order.
        val previousSaveJob = historySaveJob
        // Each new job holds the previous job and joins it first, so concurrent calls still reach
        // the repository in the order they were made.
        historySaveJob = viewModelScope.launch {
            previousSaveJob?.join()
            repository.savePlaybackHistory(
                id = entity.id,
                name = entity.name,
                url = entity.streamURL,
                logoUrl = entity.logoURL,
                lastPlayedAt = entity.lastPlayedAt,
                playbackPosition = entity.positionSeconds,
                parentId = entity.parentID,
                type = entity.type
            )
        }
    }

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

    suspend fun getSavedPosition(contentId: String): Long {
        // A position saved during this session wins over anything in history.
        savedVodPositions[contentId]?.let { return it }
        val savedEntity = repository.getHistoryForContent(contentId)

        // Find by matching content
        val m = movies.find { it.id == contentId }
        val e = loadedSeriesSeasons.values.flatten().flatMap { it.episodes }.find { it.id == contentId }

        val streamURL = m?.streamURL ?: e?.streamURL
        // The cloud entry is looked up only when the id matches a loaded movie or a loaded series
        // episode; otherwise only the local entry counts.
        val cloudEntity = if (streamURL == null) {
            null
        } else {
            val cloudID = repository.cloudContentID(
                localID = contentId,
                type = if (m != null) "movie" else "episode",
                providers = providers.value,
                streamURL = streamURL
            )
            repository.getHistoryForContent(cloudID)
        }
        // When both a local and a cloud entry exist, the one played most recently wins.
        val bestPosition = listOfNotNull(savedEntity, cloudEntity).maxByOrNull { it.lastPlayedAt }

        // Converts back to milliseconds, so 90.5 s gives 90500; with no entry the result is 0.
        return bestPosition?.let { (it.positionSeconds * 1000).toLong() } ?: 0L
    }

    private suspend fun applyPreparedLibrary(library: PreparedTVLibrary) {
        val startedAt = SystemClock.elapsedRealtime()
        val loadedProviders = repository.providers.first()
        val providerIDs = loadedProviders.map(ProviderEntity::id)
        // The catalog is built on the Default dispatcher to keep this work off the main thread.
        val preparedCatalog = withContext(Dispatchers.Default) {
            library.toTVBrowseCatalog(libraryProviderIDs = providerIDs)
        }
        // These flags are cleared so favorites are prepared again against the new catalog.
        favoriteChannelsPrepared = false
        favoriteMoviesPrepared = false
        favoriteSeriesPrepared = false
        Log.i("AkiStartupTiming", "browse_prepared elapsed_ms=${SystemClock.elapsedRealtime() - startedAt}")
        setBrowseCatalog(preparedCatalog)
        // getValue throws if the catalog has no entry under the null key.
        val immutableMovies = preparedCatalog.moviesByProvider.getValue(null).titles
        // This is a reference check: release info is hydrated in a separate coroutine only when
        // the catalog holds a different list instance than the library.
        if (immutableMovies !== library.movies) {
            viewModelScope.launch { hydrateReleaseInfo(loadedProviders, library, immutableMovies) }
        }
        cachedChannelOwners = library.channelOwners
        channels = library.channels
        movies = library.movies
        series = library.series
        groups = library.groups
        // The restored flags are set only after channels, movies, series and groups have been
        // assigned.
        channelsRestored = true
        logStartup("channels_restored")
        moviesRestored = true
        logStartup("movies_restored")
        seriesRestored = true
        logStartup("series_restored")
        groupsRestored = true
        logStartup("groups_restored")
        syncWatchlist()
    }

    /**
     * The category is scoped by providerID, and a null groupID leaves groupTitle null.
     */
    private fun CachedChannelEntity.toModel(): Channel {
        return Channel(
            id = id,
            name = name,
            groupTitle = groupID?.let { scopedCategoryID(providerID, it) },
            streamURL = streamURL,
            logoURL = logoURL,
            tvgID = tvgID
        )
    }

    private fun CachedMovieEntity.toModel(): Movie {
        return Movie(
            id = id,
            providerMovieID = providerMovieID,
            name = name,
            groupTitle = categoryID?.let { scopedCategoryID(providerID, it) },
            streamURL = streamURL,
            posterURL = posterURL,
            backdropURL = backdropURL,
            summary = summary,
            releaseDate = year,
            rating = rating,
            cast = cast
        )
    }

    private fun CachedSeriesEntity.toModel(): Series {
        return Series(
            id = id,
            providerSeriesID = providerSeriesID,
            name = name,
            groupTitle = categoryID?.let { scopedCategoryID(providerID, it) },
            coverURL = coverURL,
            summary = summary,
            cast = cast,
            releaseDate = releaseDate,
            rating = rating
        )
    }

    private fun ChannelGroupEntity.toModel() = ChannelGroup(scopedCategoryID(providerID, id), name)
}

/**
 * Data class equality decides whether a new snapshot is emitted, so every field here is part of
 * the change check.
 */
private data class PlaybackConnectionSnapshot(
    val screen: AkiScreen,
    val playbackGeneration: Int,
    val channel: Channel?,
    val movie: Movie?,
    val episode: Episode?
)
