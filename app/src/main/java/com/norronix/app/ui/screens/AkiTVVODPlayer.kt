/*
 * Renders a full-screen TV video-on-demand player for the movie or series episode selected in
 * AkiViewModel, with focusable controls and menu panels drawn over the video. Player state arrives
 * from the player session's flows, collected as Compose state, and user actions go back through
 * calls on viewModel.playerSession. A keyed effect resolves the stream URL and starts playback at
 * a resumed or saved position, and it gives up if the selection or resolution generation moved on
 * while it was suspended. Other effects save progress when playback stops, advance to the next
 * episode when playback ends, and put the window into immersive landscape mode until the screen
 * leaves composition.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.pm.ActivityInfo
import android.os.Build
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.mediarouter.app.MediaRouteButton
import com.norronix.app.AkiViewModel
import com.norronix.app.R
import com.norronix.app.playback.AkiExternalSubtitle
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.playback.PlaybackState
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVPlayerChrome
import com.norronix.app.ui.components.AkiTVSeekBar
import com.norronix.app.ui.components.LocalAkiTVTransparentControls
import com.norronix.app.ui.components.akiTVActionFocus
import com.norronix.app.ui.components.AkiTVProviderModal
import com.google.android.gms.cast.framework.CastButtonFactory
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Composes the video surface, the TV chrome and its three panels; onBack is shared by the player
 * view's exit, the chrome and the back button in the controls.
 */
@Composable
fun AkiTVVODPlayer(
    viewModel: AkiViewModel,
    onBack: () -> Unit
) {
    // isPlaying drives the progress-saving effect, the chrome and the play/pause button in the
    // controls.
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    // The speed is kept both as a State object, which the speed menu content reads, and as a plain
    // value for the speed button label.
    val playbackSpeedState = viewModel.playerSession.playbackSpeed.collectAsState()
    val playbackSpeed by playbackSpeedState
    val currentPlaybackState by viewModel.playerSession.state.collectAsState()
    // The audio flag is a delegated var, while the speed and library flags stay MutableState
    // objects so they can be handed to the helper functions that build their close actions and
    // menu content.
    var showAudioSubMenu by remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showLibraryMenu = remember { mutableStateOf(false) }
    // These track and caption states are passed to the audio menu content as State objects rather
    // than as unwrapped values.
    val selectedCaptionSize = viewModel.playerSession.captionSizeName.collectAsState()
    val subtitleTracks = viewModel.playerSession.subtitleTracks.collectAsState()
    val selectedSubtitleTrackID = viewModel.playerSession.selectedSubtitleTrackID.collectAsState()
    val audioTracks = viewModel.playerSession.audioTracks.collectAsState()
    val selectedAudioTrackID = viewModel.playerSession.selectedAudioTrackID.collectAsState()

    val selectedMovie = viewModel.selectedMovie
    val selectedEpisode = viewModel.selectedEpisode
    // A movie's URL takes precedence over an episode's; when neither has one, the loading effect
    // returns at once.
    val selectedURL = selectedMovie?.streamURL ?: selectedEpisode?.streamURL
    // This generation is captured at composition and compared with the view model's live value
    // after each suspension to detect a newer resolution request.
    val playbackResolutionGeneration = viewModel.playbackResolutionGeneration

    // A change to any key cancels the running block and starts a new one, so a slow URL resolution
    // for a previous item does not finish into playback.
    LaunchedEffect(
        selectedURL,
        selectedMovie?.id,
        selectedEpisode?.id,
        playbackResolutionGeneration,
    ) {
        if (selectedURL.isNullOrBlank()) return@LaunchedEffect
        val movie = selectedMovie
        if (movie != null) {
            // The resolver gets the raw stream URL plus a lambda that reads the live generation; a
            // null result ends the effect without starting playback.
            val resolvedURL = viewModel.preparePlaybackURL(movie.streamURL) {
                viewModel.playbackResolutionGeneration
            } ?: return@LaunchedEffect
            Log.i("AkiTVVODPlayer", "Starting movie VOD id=${movie.id} title=${movie.name}")
            // The subtitle lookup has 2,500 ms; if it does not finish in time, the movie's own
            // externalSubtitles are used instead.
            val subtitleSources = withTimeoutOrNull(2_500) {
                viewModel.subtitleSources(movie)
            } ?: movie.externalSubtitles
            // ensureActive throws if this effect was cancelled during the suspensions above, so a
            // superseded run stops before it touches the player.
            currentCoroutineContext().ensureActive()
            // These checks read the view model directly, so a generation or selection that changed
            // before recomposition restarted the effect still stops this run.
            if (viewModel.playbackResolutionGeneration != playbackResolutionGeneration) return@LaunchedEffect
            if (viewModel.selectedMovie?.id != movie.id) {
                return@LaunchedEffect
            }
            // When this content is already loaded, the player's current position is kept, clamped
            // to at least 0; otherwise the stored start position is used. For example, a rerun for
            // an already loaded movie at 90,000 ms resumes at 90,000 ms.
            val startPositionMs = if (viewModel.loadedVodContentID == movie.id) {
                viewModel.playerSession.player.currentPosition.coerceAtLeast(0L)
            } else {
                viewModel.vodStartPositionMs
            }
            // Each subtitle source is copied field by field into AkiExternalSubtitle: url, name,
            // language, mimeType and isDefault.
            viewModel.playerSession.play(
                resolvedURL,
                movie.name,
                movie.posterURL,
                false,
                subtitleSources.map { source ->
                    AkiExternalSubtitle(source.url, source.name, source.language, source.mimeType, source.isDefault)
                },
            )
            // The seek comes after play, and markVodLoaded then records the id so later reruns for
            // the same item take the current-position path above.
            viewModel.playerSession.seekTo(startPositionMs)
            viewModel.markVodLoaded(movie.id)
        }
        
        // The episode path follows the movie path but skips the timed subtitle lookup, using the
        // episode's externalSubtitles directly and the series cover as artwork.
        val episode = selectedEpisode ?: return@LaunchedEffect
        val resolvedURL = viewModel.preparePlaybackURL(episode.streamURL) {
            viewModel.playbackResolutionGeneration
        } ?: return@LaunchedEffect
        Log.i("AkiTVVODPlayer", "Starting episode VOD id=${episode.id} title=${episode.title}")
        currentCoroutineContext().ensureActive()
        if (viewModel.playbackResolutionGeneration != playbackResolutionGeneration) return@LaunchedEffect
        if (viewModel.selectedEpisode?.id != episode.id) {
            return@LaunchedEffect
        }
        // The resume rule matches the movie branch: keep the live position if this episode is
        // already loaded, else use vodStartPositionMs.
        val startPositionMs = if (viewModel.loadedVodContentID == episode.id) {
            viewModel.playerSession.player.currentPosition.coerceAtLeast(0L)
        } else {
            viewModel.vodStartPositionMs
        }
        viewModel.playerSession.play(
            resolvedURL,
            episode.title,
            viewModel.selectedSeries?.coverURL,
            false,
            episode.externalSubtitles.map { source ->
                AkiExternalSubtitle(source.url, source.name, source.language, source.mimeType, source.isDefault)
            },
        )
        viewModel.playerSession.seekTo(startPositionMs)
        viewModel.markVodLoaded(episode.id)
    }

    // Keyed on isPlaying, this runs on first composition and on every change, saving progress
    // whenever the value is false.
    LaunchedEffect(isPlaying) {
        if (!isPlaying) {
            viewModel.saveCurrentVodProgress()
        }
    }

    // Auto Play Next Episode listener
    LaunchedEffect(currentPlaybackState) {
        // Finds the season that holds the current episode, sorts its episodes by id and selects
        // the one after it. With ids 11, 12 and 13, ending 12 selects 13, while ending 13 gives
        // index 2, which equals size - 1, so nothing is selected.
        if (currentPlaybackState is PlaybackState.Ended) {
            val currentEp = viewModel.selectedEpisode
            val currentSeries = viewModel.selectedSeries
            if (currentEp != null && currentSeries != null) {
                val currentSeason = currentSeries.seasons.firstOrNull { season -> season.episodes.any { it.id == currentEp.id } }
                if (currentSeason != null) {
                    val episodes = currentSeason.episodes.sortedBy { it.id }
                    val index = episodes.indexOfFirst { it.id == currentEp.id }
                    if (index != -1 && index < episodes.size - 1) {
                        val nextEp = episodes[index + 1]
                        viewModel.selectEpisode(nextEp)
                    }
                }
            }
        }
    }

    // The context and view are captured here for the window effect below, which needs the
    // activity's window and an insets controller.
    val context = LocalContext.current
    val view = LocalView.current

    // Walks the context wrappers up to the hosting activity, if any.
    fun findActivity(context: Context): Activity? {
        var current = context
        while (current is ContextWrapper) {
            if (current is Activity) return current
            current = current.baseContext
        }
        return null
    }
    
    // Runs once per entry into composition. In multi-window mode only keep-screen-on is applied;
    // otherwise the window goes edge-to-edge, hides the system bars, extends into short-edge
    // cutouts and locks to landscape.
    DisposableEffect(Unit) {
        val activity = findActivity(context)
        val window = activity?.window
        // isInMultiWindowMode exists only from API 24, so older devices are always treated as not
        // multi-window.
        val isMultiWindow = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity?.isInMultiWindowMode == true
        
        if (window != null && !isMultiWindow) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            val insetsController = WindowCompat.getInsetsController(window, view)
            // With this behavior, a swipe brings the hidden bars back only temporarily.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            
            // Display cutout modes exist only from API 28; the attributes are reassigned so the
            // window applies the change.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val layoutParams = window.attributes
                layoutParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = layoutParams
            }
            
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        
        // The orientation is locked only outside multi-window mode and only when an activity was
        // found.
        if (!isMultiWindow && activity != null) {
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        
        // With no window or activity there is nothing to restore; otherwise the dispose result is
        // given the multi-window flag, the window, the activity and a fresh insets controller.
        if (window == null || activity == null) {
            onDispose {}
        } else {
            RestoreWindowDisposableEffectResult(isMultiWindow, window, activity, WindowCompat.getInsetsController(window, view))
        }
    }

    // The black background shows behind the video surface and around it wherever the video does
    // not fill the screen.
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Player surface
        AkiPlayerView(
            playerSession = viewModel.playerSession,
            onExit = onBack,
            modifier = Modifier.fillMaxSize()
        )

        // The same FocusRequester is attached to the play button inside the controls and given to
        // the chrome as its initial focus target.
        val playFocusRequester = remember { FocusRequester() }

        // panelOpen is true while any of the three menus is open or playback has failed.
        AkiTVPlayerChrome(
            playing = isPlaying,
            panelOpen = showAudioSubMenu || showSpeedMenu.value || showLibraryMenu.value || 
                          currentPlaybackState is PlaybackState.Failed,
            initialFocus = playFocusRequester,
            onBack = onBack,
            controls = {
                VODControlsOverlay(
                    viewModel = viewModel,
                    onBack = onBack,
                    playbackSpeed = playbackSpeed,
                    onAudioClick = { showAudioSubMenu = true },
                    onSpeedClick = { showSpeedMenu.value = true },
                    onLibraryClick = { showLibraryMenu.value = true },
                    playFocusRequester = playFocusRequester,
                )
            },
            panels = {
                if (showAudioSubMenu) {
                    // The audio menu helper is called with the collected states, and the value it
                    // returns is invoked immediately as the overlay's content.
                    AkiPlayerOverlay(
                        title = "Audio & Subtitles",
                        onClose = { showAudioSubMenu = false }
                    ) {
                        AkiTVVODPlayerAudioMenuContent(
                            selectedAudioTrackID = selectedAudioTrackID,
                            viewModel = viewModel,
                            audioTracks = audioTracks,
                            selectedSubtitleTrackID = selectedSubtitleTrackID,
                            subtitleTracks = subtitleTracks,
                            selectedCaptionSize = selectedCaptionSize,
                        )()
                    }
                }
                if (showSpeedMenu.value) {
                    // The close action is built by a helper from the speed flag, and the menu
                    // content also receives that flag.
                    AkiPlayerOverlay(
                        title = "Playback Speed",
                        onClose = AkiTVVODPlayerCloseSpeedMenu(showSpeedMenu)
                    ) {
                        AkiTVVODPlayerSpeedMenuContent(playbackSpeedState, viewModel, showSpeedMenu)()
                    }
                }
                if (showLibraryMenu.value) {
                    // The panel title falls back from the movie name to the series name and then
                    // to "Details".
                    val title = viewModel.selectedMovie?.name ?: viewModel.selectedSeries?.name ?: "Details"
                    AkiPlayerOverlay(
                        title = title,
                        onClose = AkiTVVODPlayerCloseLibraryMenu(showLibraryMenu)
                    ) {
                        AkiTVVODPlayerLibraryMenuContent(viewModel, showLibraryMenu)
                    }
                }
            },
        )
    }
}

/**
 * Lays out the top bar, the centre transport buttons and the bottom seek bar and menu row; each
 * menu button only calls the callback it was given.
 */
@Composable
fun VODControlsOverlay(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
    playbackSpeed: Float,
    onAudioClick: () -> Unit,
    onSpeedClick: () -> Unit,
    onLibraryClick: () -> Unit,
    playFocusRequester: FocusRequester
) {
    val currentPos by viewModel.playerSession.currentPosition.collectAsState()
    val duration by viewModel.playerSession.duration.collectAsState()
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    
    // Polls every 500 ms so the player session refreshes the position flow collected above; the
    // loop is cancelled when the overlay leaves composition.
    LaunchedEffect(Unit) {
        while (true) {
            viewModel.playerSession.updatePosition()
            delay(500)
        }
    }

    // safeDrawing insets keep the controls clear of system bars and cutouts, which matters because
    // the window is drawn edge-to-edge.
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        // The top and bottom gradient scrims keep the white text and icons readable over bright
        // video.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(120.dp)
                .align(Alignment.TopCenter)
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)))
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(160.dp)
                .align(Alignment.BottomCenter)
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))))
        )

        Row(modifier = Modifier.fillMaxWidth().padding(32.dp), verticalAlignment = Alignment.CenterVertically) {
            VODFocusButton(
                onClick = onBack,
                label = "Back to library",
            ) {
                Icon(
                    Icons.Default.ArrowBack,
                    contentDescription = null,
                    tint = Color.White
                )
            }
            Spacer(modifier = Modifier.width(16.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The title prefers the movie name, then an episode label such as "3. Pilot" for
                // episodeNumber 3 titled Pilot, then the series name.
                val title = viewModel.selectedMovie?.name ?: viewModel.selectedEpisode?.let { "${it.episodeNumber}. ${it.title}" } ?: viewModel.selectedSeries?.name ?: "Unknown Title"
                Text(title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                val sub = if (viewModel.selectedEpisode != null) "Season ${viewModel.selectedEpisode?.seasonNumber} • Episode ${viewModel.selectedEpisode?.episodeNumber}" else "Video on demand"
                Text(sub, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
            }
            // The weighted spacer pushes the cast control to the far end of the row.
            Spacer(modifier = Modifier.weight(1f))
            AkiTVCastControl()
        }

        Row(modifier = Modifier.align(Alignment.Center), horizontalArrangement = Arrangement.spacedBy(48.dp), verticalAlignment = Alignment.CenterVertically) {
            // Rewind seeks 10,000 ms back, floored at 0, so from 4,000 ms it goes to 0; the button
            // stays disabled until the duration is positive.
            VODFocusButton(
                onClick = { viewModel.playerSession.seekTo((currentPos - 10000).coerceAtLeast(0L)) },
                modifier = Modifier.size(64.dp),
                isCircular = true,
                transparent = true,
                label = "Rewind ten seconds",
                enabled = duration > 0L,
            ) { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp)) }
            
            // The play button carries the shared focus requester, so it is where focus starts when
            // the chrome requests it.
            VODFocusButton(
                onClick = { viewModel.playerSession.togglePlayPause() },
                modifier = Modifier.size(80.dp).focusRequester(playFocusRequester),
                isCircular = true,
                transparent = true,
                label = if (isPlaying) "Pause" else "Play",
            ) { Icon(if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp)) }
            
            // Forward seeks 10,000 ms ahead, capped at the duration, so at 95,000 of 100,000 ms it
            // goes to 100,000.
            VODFocusButton(
                onClick = { viewModel.playerSession.seekTo((currentPos + 10000).coerceAtMost(duration)) },
                modifier = Modifier.size(64.dp),
                isCircular = true,
                transparent = true,
                label = "Forward ten seconds",
                enabled = duration > 0L,
            ) { Icon(Icons.Default.Refresh, contentDescription = null, tint = Color.White, modifier = Modifier.size(48.dp)) }
        }

        Column(modifier = Modifier.align(Alignment.BottomCenter).padding(horizontal = 32.dp, vertical = 32.dp), verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
            Column {
                // The seek bar reports its target through a method reference straight to the
                // player session's seekTo.
                AkiTVSeekBar(
                    position = currentPos,
                    duration = duration,
                    onSeek = viewModel.playerSession::seekTo
                )
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    Text(formatTime(currentPos), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                    Text(formatTime(duration), color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
                }
            }
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp), verticalAlignment = Alignment.Top) {
                    VODFocusButton(
                        onClick = onAudioClick,
                    ) {
                        Text("Audio & Subtitles", color = Color.White, fontSize = 13.sp)
                    }
                    // The label includes the speed value, so 1.5 reads "Playback speed 1.5x".
                    VODFocusButton(
                        onClick = onSpeedClick,
                        label = "Playback speed ${playbackSpeed}x",
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                            Icon(Icons.Default.Speed, contentDescription = null, modifier = Modifier.size(20.dp), tint = Color.White)
                            Spacer(modifier = Modifier.width(8.dp))
                            Text("${playbackSpeed}x", color = Color.White, fontSize = 13.sp)
                        }
                    }
                }
                // The accessibility label depends on whether an episode is selected.
                VODFocusButton(
                    onClick = onLibraryClick,
                    label = if (viewModel.selectedEpisode != null) "Episodes and details" else "Movie details",
                ) {
                    Icon(Icons.Default.Info, contentDescription = null, tint = Color.White)
                }
            }
        }
    }
}

/**
 * Wraps an Android MediaRouteButton in a 48 dp box whose surface and border switch on focus; the
 * focus flag is set by the view's own focus listener, since the button is a classic view rather
 * than a Compose node.
 */
@Composable
fun AkiTVCastControl() {
    var focused by remember { mutableStateOf(false) }
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(
                if (focused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface,
                RoundedCornerShape(12.dp),
            )
            .border(
                if (focused) 3.dp else 1.dp,
                if (focused) AkiTVFocusStyle.cyan else AkiTVFocusStyle.mutedBorder,
                RoundedCornerShape(12.dp),
            ),
    ) {
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                MediaRouteButton(
                    ContextThemeWrapper(ctx, R.style.ThemeOverlay_NorroNix_Cast),
                ).apply {
                    isFocusable = true
                    isFocusableInTouchMode = true
                    contentDescription = "Cast to another device"
                    // setAlwaysVisible keeps the button shown even when the media router has
                    // nothing to report.
                    setAlwaysVisible(true)
                    setOnFocusChangeListener { _, hasFocus ->
                        focused = hasFocus
                    }
                    // If the Cast framework setup throws any exception, the button is disabled,
                    // removed from focus traversal and relabelled, instead of the error
                    // propagating.
                    try {
                        CastButtonFactory.setUpMediaRouteButton(ctx, this)
                    } catch (_: Exception) {
                        isEnabled = false
                        isFocusable = false
                        contentDescription = "Cast unavailable"
                    }
                }
            }
        )
    }
}

/**
 * Formats a millisecond position as clock text. For example, 3,725,000 ms gives 3,725 s, which is
 * 1 h 1 min 5 s and prints "1:01:05", while 65,000 ms prints "01:05".
 */
private fun formatTime(ms: Long): String {
    // Integer division drops the sub-second remainder, so 1,999 ms counts as 1 s.
    val totalSeconds = ms / 1000
    val hours = totalSeconds / 3600
    val minutes = (totalSeconds % 3600) / 60
    val seconds = totalSeconds % 60
    // Hours appear only when at least one full hour has passed; minutes and seconds are always
    // zero-padded to two digits.
    return if (hours > 0) {
        String.format("%d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format("%02d:%02d", minutes, seconds)
    }
}
