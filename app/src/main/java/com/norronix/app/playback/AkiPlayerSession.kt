/*
 * Wraps one ExoPlayer and publishes its state, position, speed, tracks and caption settings as
 * StateFlows. play builds a MediaItem with metadata and side-loaded subtitles, resets track
 * selection and starts it. The listener then drives syncState, syncTracks and handleError, which
 * keep the flows in step with the player. A live item that loses the network is prepared again on
 * scope after a delay, up to a fixed count. beginSourceResolution and failSourceResolution cover a
 * URL still being resolved. Caption size and subtitle auto-load persist in the aki_player
 * preferences.
 */
package com.norronix.app.playback

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.TrackSelectionParameters
import androidx.media3.common.Tracks
import androidx.media3.common.util.UnstableApi
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * One Media3 ExoPlayer shared by the live and VOD players. The flows follow the player's own
 * events; the calls act on the player. A track id is "<group index>:<track index>" in the
 * player's current tracks.
 */
@OptIn(UnstableApi::class)
class AkiPlayerSession(
    private val scope: CoroutineScope,
    context: Context,
) {
    /** The session owns its scope here and cancels it on release. */
    constructor(application: Application) : this(MainScope(), application) {
        // Property initializers run in the primary constructor before this body, so ownsScope =
        // false has already been applied and this assignment stands.
        ownsScope = true
    }

    private data class Request(
        val url: String,
        val title: String,
        val artworkURL: String?,
        val isLive: Boolean,
        val externalSubtitles: List<AkiExternalSubtitle>,
    )

    private var ownsScope = false
    private val preferences = context.getSharedPreferences("aki_player", Context.MODE_PRIVATE)
    /**
     * Null when nothing is playing, including during a source resolution; syncState and
     * handleError then ignore player events.
     */
    private var current: Request? = null
    /**
     * Set by beginSourceResolution and cleared by play and stop. While it is set, retryCurrent
     * runs it instead of preparing the player.
     */
    private var sourceRetry: (() -> Unit)? = null
    private var reconnectJob: Job? = null
    /**
     * Counts consecutive network reconnects of a live item. play, retryCurrent, reaching READY and
     * any non-network failure reset it to 0.
     */
    private var reconnectAttempts = 0
    // Set once the user picks or turns off captions for the current item, so auto-load leaves
    // that choice alone.
    private var subtitleChosen = false

    /**
     * ExoPlayer must be accessed from its application thread, so scope has to dispatch the
     * reconnect job there; the MainScope of the Application constructor uses the main thread.
     */
    val player: ExoPlayer = ExoPlayer.Builder(context).build()

    private val _state = MutableStateFlow<PlaybackState>(PlaybackState.Idle)
    val state: StateFlow<PlaybackState> = _state.asStateFlow()
    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()
    private val _currentPosition = MutableStateFlow(0L)
    val currentPosition: StateFlow<Long> = _currentPosition.asStateFlow()
    private val _duration = MutableStateFlow(0L)
    val duration: StateFlow<Long> = _duration.asStateFlow()
    private val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()
    private val _captionSizeName = MutableStateFlow(
        preferences.getString("caption_size", null)?.takeIf { it in CAPTION_SIZES } ?: "Medium"
    )
    val captionSizeName: StateFlow<String> = _captionSizeName.asStateFlow()
    private val _captionSizeFraction = MutableStateFlow(CAPTION_SIZES.getValue(_captionSizeName.value))
    /** The SubtitleView's fractional text size for the chosen caption size. */
    val captionSizeFraction: StateFlow<Float> = _captionSizeFraction.asStateFlow()
    private val _audioTracks = MutableStateFlow<List<AkiAudioTrack>>(emptyList())
    val audioTracks: StateFlow<List<AkiAudioTrack>> = _audioTracks.asStateFlow()
    private val _subtitleTracks = MutableStateFlow<List<AkiSubtitleTrack>>(emptyList())
    val subtitleTracks: StateFlow<List<AkiSubtitleTrack>> = _subtitleTracks.asStateFlow()
    private val _selectedAudioTrackID = MutableStateFlow<String?>(null)
    /** The overridden audio track; null while the player chooses (the "Auto" row). */
    val selectedAudioTrackID: StateFlow<String?> = _selectedAudioTrackID.asStateFlow()
    private val _selectedSubtitleTrackID = MutableStateFlow<String?>(null)
    /** The caption track the player shows; null when captions are off (the "Off" row). */
    val selectedSubtitleTrackID: StateFlow<String?> = _selectedSubtitleTrackID.asStateFlow()
    private val _subtitleAutoLoad = MutableStateFlow(preferences.getBoolean("subtitle_auto_load", true))
    val subtitleAutoLoad: StateFlow<Boolean> = _subtitleAutoLoad.asStateFlow()

    init {
        player.addListener(object : Player.Listener {
            // Both state and playWhenReady changes resync, because Playing and Paused depend on
            // playWhenReady as well as on the state.
            override fun onPlaybackStateChanged(playbackState: Int) = syncState()

            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) = syncState()

            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _isPlaying.value = isPlaying
                // Positions are not polled here, so this call and updatePosition's other callers
                // are what refresh the position flows.
                updatePosition()
            }

            override fun onPlayerError(error: PlaybackException) = handleError(error)

            override fun onTracksChanged(tracks: Tracks) = syncTracks()

            // Resyncing on parameter changes lets the selected IDs follow the overrides set by
            // selectAudioTrack and selectSubtitleTrack.
            override fun onTrackSelectionParametersChanged(parameters: TrackSelectionParameters) = syncTracks()

            override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) {
                // The speed flow changes only here, so a setPlaybackSpeed call shows once the
                // player reports the new parameters.
                _playbackSpeed.value = playbackParameters.speed
            }
        })
    }

    fun play(
        url: String,
        title: String,
        artworkURL: String?,
        isLive: Boolean = true,
        externalSubtitles: List<AkiExternalSubtitle> = emptyList(),
    ) {
        // A reconnect pending for the previous item is cancelled and the count reset, so it cannot
        // prepare the new one.
        reconnectJob?.cancel()
        reconnectAttempts = 0
        sourceRetry = null
        // current is set before setMediaItem, so events fired while the new item loads are read
        // against it.
        current = Request(url, title, artworkURL, isLive, externalSubtitles)
        // Each external subtitle becomes a side-loaded configuration. One marked isDefault gets
        // SELECTION_FLAG_DEFAULT; the others get no flags.
        val item = MediaItem.Builder()
            .setUri(url)
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(title)
                    .setArtworkUri(artworkURL?.let(Uri::parse))
                    .build()
            )
            .setSubtitleConfigurations(
                externalSubtitles.map { subtitle ->
                    MediaItem.SubtitleConfiguration.Builder(Uri.parse(subtitle.url))
                        .setMimeType(subtitle.mimeType)
                        .setLanguage(subtitle.language)
                        .setLabel(subtitle.name)
                        .setSelectionFlags(if (subtitle.isDefault) C.SELECTION_FLAG_DEFAULT else 0)
                        .build()
                }
            )
            .build()
        // A new item starts on the player's own audio choice; captions start off unless
        // auto-load is on.
        player.trackSelectionParameters = player.trackSelectionParameters.buildUpon()
            .clearOverrides()
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, !_subtitleAutoLoad.value)
            .build()
        player.setMediaItem(item)
        // Cleared once the old item's tracks are gone, so auto-load acts on this item's tracks.
        subtitleChosen = false
        player.prepare()
        player.playWhenReady = true
        syncState()
    }

    fun seekTo(positionMs: Long) {
        player.seekTo(positionMs)
        updatePosition()
    }

    fun updatePosition() {
        _currentPosition.value = player.currentPosition
        _duration.value = player.duration.takeIf { it != C.TIME_UNSET } ?: 0L
    }

    fun togglePlayPause() {
        // Pauses while playing; otherwise plays, preparing again after an error and starting over
        // after the end.
        Util.handlePlayPauseButtonAction(player)
    }

    fun stop() {
        reconnectJob?.cancel()
        sourceRetry = null
        current = null
        player.stop()
        player.clearMediaItems()
        // current is already null, so the player events caused by stopping cannot replace Stopped.
        _state.value = PlaybackState.Stopped
        updatePosition()
    }

    fun release() {
        reconnectJob?.cancel()
        current = null
        // The player cannot be used after release, so the session is finished. scope is cancelled
        // only when the Application constructor created it.
        player.release()
        _state.value = PlaybackState.Idle
        if (ownsScope) scope.cancel()
    }

    /**
     * Tries the same item again: a failed source resolution runs its own retry, otherwise the
     * player prepares the current item again from where it stopped.
     */
    fun retryCurrent() {
        sourceRetry?.let {
            it()
            return
        }
        if (current == null) return
        reconnectJob?.cancel()
        reconnectAttempts = 0
        player.prepare()
        player.playWhenReady = true
        syncState()
    }

    /** Back from the background: a live item goes to its live edge, and playback goes on. */
    fun resumeOnReturn() {
        val request = current ?: return
        // An idle or ended player is left alone, so returning does not restart a failed or
        // finished item.
        if (player.playbackState == Player.STATE_IDLE || player.playbackState == Player.STATE_ENDED) return
        if (request.isLive) player.seekToDefaultPosition()
        player.play()
    }

    fun setPlaybackSpeed(speed: Float) {
        player.setPlaybackSpeed(speed)
    }

    fun setCaptionSize(name: String) {
        // An unknown name is ignored, and nothing is saved.
        val fraction = CAPTION_SIZES[name] ?: return
        _captionSizeName.value = name
        _captionSizeFraction.value = fraction
        preferences.edit().putString("caption_size", name).apply()
    }

    fun cycleCaptionSize() {
        val names = CAPTION_SIZES.keys.toList()
        // linkedMapOf keeps insertion order, so this steps Small, Medium, Large, Extra Large and
        // wraps around: from Extra Large, (3 + 1) % 4 = 0 gives Small.
        setCaptionSize(names[(names.indexOf(_captionSizeName.value) + 1) % names.size])
    }

    fun setSubtitleAutoLoad(enabled: Boolean) {
        // Takes effect at the next play, which reads it for the text-disabled flag, and in
        // syncTracks for the auto-pick. The current track selection is left as it is.
        _subtitleAutoLoad.value = enabled
        preferences.edit().putBoolean("subtitle_auto_load", enabled).apply()
    }

    fun selectAudioTrack(id: String?) {
        // A null or unmatched id only clears the audio overrides, which hands the choice back to
        // the player (the Auto row).
        val builder = player.trackSelectionParameters.buildUpon().clearOverridesOfType(C.TRACK_TYPE_AUDIO)
        trackOverride(id, C.TRACK_TYPE_AUDIO)?.let(builder::addOverride)
        player.trackSelectionParameters = builder.build()
    }

    fun selectSubtitleTrack(id: String?) {
        // Set before the parameters change, so the syncTracks that the change triggers does not
        // auto-pick over this choice.
        subtitleChosen = true
        // A null or unmatched id disables the text type, which turns captions off; a valid id
        // enables text and pins that track.
        val override = trackOverride(id, C.TRACK_TYPE_TEXT)
        val builder = player.trackSelectionParameters.buildUpon()
            .clearOverridesOfType(C.TRACK_TYPE_TEXT)
            .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, override == null)
        override?.let(builder::addOverride)
        player.trackSelectionParameters = builder.build()
    }

    /**
     * The URL is being resolved (a Stalker link) before play: the old stream stops, and a Retry
     * while resolving or after it fails runs [onRetry].
     */
    fun beginSourceResolution(onRetry: () -> Unit) {
        // current is cleared so that syncState and handleError ignore the stopped player, and
        // Buffering stays visible while the URL resolves.
        reconnectJob?.cancel()
        current = null
        sourceRetry = onRetry
        player.stop()
        _state.value = PlaybackState.Buffering
    }

    /**
     * sourceRetry stays set, so a Retry after this failure runs the resolution again.
     */
    fun failSourceResolution(isLimit: Boolean) {
        _state.value = PlaybackState.Failed(
            if (isLimit) {
                "The provider's connection limit has been reached. Stop any other playback using this provider, then choose Retry."
            } else {
                "This stream could not be opened. Check your source connection and try again."
            }
        )
    }

    private fun syncState() {
        if (current == null) return
        _state.value = when (player.playbackState) {
            Player.STATE_BUFFERING ->
                if (reconnectAttempts > 0) PlaybackState.Reconnecting else PlaybackState.Buffering
            Player.STATE_READY -> {
                // Reaching READY ends a reconnect run, so the next network loss gets a fresh set
                // of attempts.
                reconnectAttempts = 0
                if (player.playWhenReady) PlaybackState.Playing else PlaybackState.Paused
            }
            Player.STATE_ENDED -> PlaybackState.Ended
            // Idle keeps what the error handling or a stop has set.
            else -> return
        }
        updatePosition()
    }

    private fun handleError(error: PlaybackException) {
        val request = current ?: return
        if (request.isLive && error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW) {
            // Falling behind the live window jumps to the live edge and prepares again; this
            // neither counts as a reconnect attempt nor changes the state.
            player.seekToDefaultPosition()
            player.prepare()
            return
        }
        val networkLost = error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED ||
            error.errorCode == PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
        // A live channel that loses the network is reconnected a few times before it fails.
        if (request.isLive && networkLost && reconnectAttempts < MAX_RECONNECT_ATTEMPTS) {
            // Example: at counts 0, 1 and 2 each failure leads to SignalLost, a 2-second wait,
            // then Reconnecting and prepare. A fourth network error in a row, with the count at 3,
            // falls through to Failed.
            reconnectAttempts += 1
            _state.value = PlaybackState.SignalLost
            // stop, release, play, retryCurrent and beginSourceResolution cancel this job, so a
            // pending reconnect cannot prepare a newer item.
            reconnectJob = scope.launch {
                delay(RECONNECT_DELAY_MS)
                _state.value = PlaybackState.Reconnecting
                player.prepare()
            }
            return
        }
        reconnectAttempts = 0
        // The message is the error message followed by the cause's message when the cause has one;
        // otherwise it is the error message, or failing that the error code name.
        _state.value = PlaybackState.Failed(
            error.cause?.message?.let { "${error.message}: $it" } ?: error.message ?: error.errorCodeName
        )
    }

    private fun syncTracks() {
        val groups = player.currentTracks.groups
        val audio = mutableListOf<AkiAudioTrack>()
        val subtitles = mutableListOf<AkiSubtitleTrack>()
        var audioOverride: String? = null
        var shownSubtitle: String? = null
        // IDs are positions in player.currentTracks, so they hold only for the tracks of the
        // current item.
        groups.forEachIndexed { groupIndex, group ->
            for (trackIndex in 0 until group.length) {
                val format = group.getTrackFormat(trackIndex)
                val id = "$groupIndex:$trackIndex"
                // Example: a track at index 1 with neither label nor language is named "Track 2".
                val name = format.label ?: format.language ?: "Track ${trackIndex + 1}"
                when (group.type) {
                    C.TRACK_TYPE_AUDIO -> {
                        audio += AkiAudioTrack(id, name, format.language)
                        val override = player.trackSelectionParameters.overrides[group.mediaTrackGroup]
                        // The audio ID comes from an explicit override, not from the player's own
                        // pick, so it stays null while the player chooses.
                        if (override != null && trackIndex in override.trackIndices) audioOverride = id
                    }
                    C.TRACK_TYPE_TEXT -> {
                        subtitles += AkiSubtitleTrack(id, name, format.language)
                        // The subtitle ID is the track actually selected, so it also covers a
                        // track the player picked on its own.
                        if (group.isTrackSelected(trackIndex)) shownSubtitle = id
                    }
                }
            }
        }
        _audioTracks.value = audio
        _subtitleTracks.value = subtitles
        _selectedAudioTrackID.value = audioOverride
        _selectedSubtitleTrackID.value = shownSubtitle
        // Auto-load picks the first detected caption track when the player chose none.
        if (_subtitleAutoLoad.value && !subtitleChosen && shownSubtitle == null && subtitles.isNotEmpty()) {
            // The flag is set before selectSubtitleTrack, whose parameter change runs syncTracks
            // again; it stops that run from picking a second time.
            subtitleChosen = true
            selectSubtitleTrack(subtitles.first().id)
        }
    }

    private fun trackOverride(id: String?, type: Int): TrackSelectionOverride? {
        // Example: "1:0" gives group 1, track 0, while "a:0" loses its non-numeric part, fails the
        // size check and gives null.
        val (groupIndex, trackIndex) = id?.split(":")?.mapNotNull(String::toIntOrNull)
            ?.takeIf { it.size == 2 } ?: return null
        // The group must exist and be of the requested type, so an audio ID cannot override a text
        // group.
        val group = player.currentTracks.groups.getOrNull(groupIndex)?.takeIf { it.type == type } ?: return null
        if (trackIndex !in 0 until group.length) return null
        return TrackSelectionOverride(group.mediaTrackGroup, trackIndex)
    }

    private companion object {
        /** Fractions of the view height; Medium is SubtitleView's default size. */
        val CAPTION_SIZES = linkedMapOf(
            "Small" to 0.04f,
            "Medium" to 0.0533f,
            "Large" to 0.07f,
            "Extra Large" to 0.09f,
        )
        const val MAX_RECONNECT_ATTEMPTS = 3
        const val RECONNECT_DELAY_MS = 2_000L
    }
}
