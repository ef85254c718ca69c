/*
 * Builds the full-screen live TV player: while it is shown, the window goes immersive in landscape
 * and the screen stays on, and controls and up to three panels are layered over the video. Those
 * panels are the channel guide, audio and captions, and playback settings. The panel open flags
 * and the aspect mode live in local remembered state. Speed, tracks and playback state are
 * collected from the view model's player session, so the screen recomposes as they change. The
 * guide pairs a category column with a channel list filtered by the chosen category. The programme
 * helpers at the end shift EPG epoch-second times by a per-channel hour offset before comparing
 * them with the view model's current time.
 */
package com.norronix.app.ui.screens

import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Build
import android.view.WindowManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material.icons.filled.ClosedCaption
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.getValue
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import coil.compose.AsyncImage
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.ChannelGroup
import com.norronix.app.models.ProgramEntry
import com.norronix.app.playback.AkiPlayerView
import com.norronix.app.playback.PlaybackState
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVPlayerChrome
import com.norronix.app.ui.components.AkiTVProviderModal
import com.norronix.app.ui.components.LocalAkiTVTransparentControls
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Public entry point that provides true for LocalAkiTVTransparentControls to everything it
 * composes, then draws the real content.
 */
@Composable
fun AkiTVLivePlayer(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
) {
    CompositionLocalProvider(LocalAkiTVTransparentControls provides true) {
        AkiTVLivePlayerContent(viewModel = viewModel, onBack = onBack)
    }
}

/**
 * Owns the panel flags and aspect mode, applies the window setup for the screen's lifetime, and
 * wires the player view, the chrome, the controls and the panels together.
 */
@Composable
private fun AkiTVLivePlayerContent(
    viewModel: AkiViewModel,
    onBack: () -> Unit,
) {
    // Each flag is kept both as its MutableState holder and as a delegated value: the holder is
    // handed to the action wrappers below, and the delegated value is read to decide what to draw.
    val guideVisibleState = remember { mutableStateOf(false) }
    val isGuideVisible by guideVisibleState
    val captionPanelState = remember { mutableStateOf(false) }
    val showCaptionPanel by captionPanelState
    val settingsPanelState = remember { mutableStateOf(false) }
    val showSettingsPanel by settingsPanelState
    // Each collectAsState below subscribes to a player session flow, so a new emission recomposes
    // this screen and the panels built from it.
    val captionSizeName by viewModel.playerSession.captionSizeName.collectAsState()
    // The aspect mode is local to this composition rather than kept in the session, so it starts
    // at Fit again whenever the screen re-enters composition.
    val aspectModeState = remember { mutableStateOf(AndroidTVLiveAspectMode.Fit) }
    val aspectMode by aspectModeState
    val playbackSpeed by viewModel.playerSession.playbackSpeed.collectAsState()
    val isPlaying by viewModel.playerSession.isPlaying.collectAsState()
    val playbackState by viewModel.playerSession.state.collectAsState()
    val audioTracks by viewModel.playerSession.audioTracks.collectAsState()
    val selectedAudioTrackID by viewModel.playerSession.selectedAudioTrackID.collectAsState()
    val subtitleTracks by viewModel.playerSession.subtitleTracks.collectAsState()
    val selectedSubtitleTrackID by viewModel.playerSession.selectedSubtitleTrackID.collectAsState()
    val context = LocalContext.current
    val view = LocalView.current

    // Keyed on Unit, so the setup runs once when the screen enters composition and onDispose
    // undoes it when the screen leaves.
    DisposableEffect(Unit) {
        val activity = context as? Activity
        val window = activity?.window
        // When the context is not an Activity or has no window, all window setup is skipped,
        // including keep-screen-on, and nothing is undone later.
        if (activity == null || window == null) return@DisposableEffect NoOpDisposableEffectResult()

        val insetsController = WindowCompat.getInsetsController(window, view)
        // isInMultiWindowMode exists only from API 24, so older devices count as not multi-window.
        // The value is captured once, so onDispose reverses exactly the steps that were applied
        // even if the mode changes meanwhile.
        val isInMultiWindowMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode
        // In multi-window mode the window is shared with other apps, so orientation, system bars
        // and edge-to-edge layout are left alone.
        if (!isInMultiWindowMode) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
            activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
            // With the bars hidden, a swipe from the edge shows them briefly instead of leaving
            // immersive mode.
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE

            // The display cutout mode exists only from API 28. Short-edge mode lets the video
            // extend into a notch on the short edges in landscape.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val params = window.attributes
                params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                window.attributes = params
            }
        }
        // Applied even in multi-window mode, so the screen stays on during playback in both cases,
        // and it is cleared again on dispose.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        onDispose {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            if (!isInMultiWindowMode) {
                // Orientation returns to the user's preference, and edge-to-edge layout and the
                // system bars are restored, only when they were changed on entry.
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
                WindowCompat.setDecorFitsSystemWindows(window, true)
                insetsController.show(WindowInsetsCompat.Type.systemBars())
            }
        }
    }

    // focusRequester goes to the controls and the chrome's initial focus; guideFocusRequester is a
    // separate one handed only to the guide modal.
    val focusRequester = remember { FocusRequester() }
    val guideFocusRequester = remember { FocusRequester() }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // The player fills the box beneath the chrome, and its resize mode follows the local
        // aspect mode, so cycling the mode re-renders the video.
        AkiPlayerView(
            playerSession = viewModel.playerSession,
            modifier = Modifier.fillMaxSize(),
            resizeMode = aspectMode.resizeMode,
            onExit = onBack,
        )

        // A failed playback state counts as a modal too. For example, with every panel closed but
        // playback Failed, hasModal is still true.
        val hasModal = isGuideVisible || showCaptionPanel || showSettingsPanel || playbackState is PlaybackState.Failed

        // initiallyVisible is false, so the controls are not shown when the screen first opens.
        AkiTVPlayerChrome(
            playing = isPlaying,
            panelOpen = hasModal,
            initialFocus = focusRequester,
            onBack = onBack,
            initiallyVisible = false,
            controls = {
                LiveControlsOverlay(
                    viewModel = viewModel,
                    firstFocusRequester = focusRequester,
                    onBack = onBack,
                    toggleGuide = ShowGuideAction(guideVisibleState),
                    toggleCaptions = ShowCaptionPanelAction(captionPanelState),
                    toggleSettings = ShowSettingsPanelAction(settingsPanelState),
                    aspectMode = aspectMode,
                    onCycleAspectMode = CycleAspectModeAction(aspectModeState),
                )
            },
            panels = {
                if (isGuideVisible) {
                    // The guide gets its own focus requester and a close action built from the
                    // same state holder that the toggle uses.
                    ChannelGuideOverlay(
                        viewModel = viewModel,
                        focusRequester = guideFocusRequester,
                        onClose = HideGuideAction(guideVisibleState),
                    )
                }
                if (showCaptionPanel) {
                    // The panel flags are independent, so each panel whose flag is true is
                    // composed, in this order.
                    LiveSidePanel(
                        title = "Audio & Captions",
                        onClose = HideCaptionPanelAction(captionPanelState),
                    ) {
                        AudioCaptionSettingsContent(
                            viewModel = viewModel,
                            audioTracks = audioTracks,
                            selectedAudioTrackID = selectedAudioTrackID,
                            subtitleTracks = subtitleTracks,
                            selectedSubtitleTrackID = selectedSubtitleTrackID,
                            selectedCaptionSize = captionSizeName,
                        )
                    }
                }
                if (showSettingsPanel) {
                    // The settings panel's cycle action wraps the same aspect state as the
                    // bottom-bar button, so both change one value.
                    LiveSidePanel(
                        title = "Playback Settings",
                        onClose = HideSettingsPanel(settingsPanelState),
                    ) {
                        // The speed callback builds a PlaybackSpeedSelect for the chosen speed and
                        // invokes it at once.
                        PlaybackSettingsContent(
                            playbackSpeed = playbackSpeed,
                            onSetPlaybackSpeed = { speed -> PlaybackSpeedSelect(viewModel, speed)() },
                            aspectModeTitle = aspectMode.title,
                            onCycleAspectMode = CycleAspectModeAction(aspectModeState),
                        )
                    }
                }
            },
        )
    }
}

/**
 * Thin wrapper that gives both side panels the same AkiPlayerOverlay frame with a title and close
 * action.
 */
@Composable
private fun LiveSidePanel(
    title: String,
    onClose: () -> Unit,
    content: @Composable () -> Unit,
) {
    AkiPlayerOverlay(title = title, onClose = onClose, content = content)
}

/**
 * The live player's controls: the channel and its programme at the top, the guide, the two panels
 * and the aspect mode at the bottom. The guide button takes the first focus.
 */
@Composable
private fun LiveControlsOverlay(
    viewModel: AkiViewModel,
    firstFocusRequester: FocusRequester,
    onBack: () -> Unit,
    toggleGuide: () -> Unit,
    toggleCaptions: () -> Unit,
    toggleSettings: () -> Unit,
    aspectMode: AndroidTVLiveAspectMode,
    onCycleAspectMode: () -> Unit,
) {
    // With no selected channel, program is null too, and the top bar falls back to generic text
    // and the TV icon.
    val channel = viewModel.selectedChannel
    val program = channel?.let { currentLiveProgramFor(viewModel, it) }
    Box(modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Black.copy(alpha = 0.7f), Color.Transparent)))
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AkiTVActionButton(label = "Back", onClick = onBack, icon = Icons.AutoMirrored.Filled.ArrowBack)
            LivePlayerChannelLogo(channel = channel, size = 48)
            Column(modifier = Modifier.weight(1f)) {
                Text(channel?.name ?: "Live TV", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Both a channel and a current programme are needed for the title and time line.
                // Between programmes, or with no EPG data, the fallback text shows.
                Text(
                    text = if (channel != null && program != null) "${program.title} • ${liveProgramTimeRange(viewModel, channel, program)}" else "Program information unavailable",
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The Live pill is fixed and does not depend on the playback state.
            LiveStatusPill(text = "Live", tint = Color(0xFFFF4D5E))
        }
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.9f))))
                .padding(32.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The only button tied to firstFocusRequester, so this is where the chrome's initial
            // focus request lands.
            AkiTVActionButton(label = "Guide", onClick = toggleGuide, modifier = Modifier.focusRequester(firstFocusRequester), icon = Icons.AutoMirrored.Filled.List)
            AkiTVActionButton(label = "Audio & Captions", onClick = toggleCaptions, icon = Icons.Default.ClosedCaption)
            AkiTVActionButton(label = "Playback Settings", onClick = toggleSettings, icon = Icons.Default.Settings)
            // The label shows the current mode, so it updates after each cycle.
            AkiTVActionButton(label = "Aspect: ${aspectMode.title}", onClick = onCycleAspectMode, icon = Icons.Default.AspectRatio)
        }
    }
}

/**
 * The speed list and the aspect mode, which a click moves on to the next one.
 */
@Composable
private fun PlaybackSettingsContent(
    playbackSpeed: Float,
    onSetPlaybackSpeed: (Float) -> Unit,
    aspectModeTitle: String,
    onCycleAspectMode: () -> Unit,
) {
    // Scrolls vertically so the six speeds and the aspect row still fit on short screens.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text("PLAYBACK SPEED", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // The selected row is found by exact Float equality. A session speed of 1.0f marks the
        // 1.0x row, while a speed outside this list, such as 1.1f, marks none. Labels come from
        // Float.toString, giving 0.5x, 1.0x and 2.0x.
        listOf(0.5f, 0.75f, 1.0f, 1.25f, 1.5f, 2.0f).forEach { speed ->
            OverlayOptionItem("${speed}x", playbackSpeed == speed) { onSetPlaybackSpeed(speed) }
        }
        Text("ASPECT RATIO", color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Never shown as selected: the row only cycles the mode, and its label carries the current
        // value.
        OverlayOptionItem("Aspect: $aspectModeTitle", isSelected = false, onClick = onCycleAspectMode)
    }
}

// ── Channel Guide Overlay ─────────────────────────────────────────────────────

@Composable
fun ChannelGuideOverlay(
    viewModel: AkiViewModel,
    focusRequester: FocusRequester,
    onClose: () -> Unit,
) {
    // Returns before drawing anything when no channel is selected, so the guide is empty in that
    // case.
    val selectedChannel = viewModel.selectedChannel ?: return
    val channels = viewModel.channels
    val groups = viewModel.browseCatalog.live.categories
    val channelListFocusRequester = remember { FocusRequester() }
    // A synthetic group with the id "all" heads the list, and the filter below treats that id as
    // "no filter".
    val allGroup = remember { ChannelGroup("all", "All Channels") }
    // Rebuilt only when the groups list reference changes.
    val categories = remember(groups) { listOf(allGroup) + groups }
    // Keyed on the selected channel id, so a new channel re-derives the starting category from its
    // own groupID first, then the view model's selectedGroupID. Otherwise the user's pick survives
    // recomposition.
    val selectedCategoryState = remember(selectedChannel.id) {
        // Fall back to "all" when the channel's group is not among the categories
        val groupID = selectedChannel.groupID ?: viewModel.selectedGroupID
        mutableStateOf(groupID?.takeIf { id -> categories.any { it.id == id } } ?: "all")
    }
    val selectedCategoryID by selectedCategoryState

    // Recomputed only when the category or the channels list changes. For example, "all" returns
    // every channel, and "news" keeps channels whose groupID is exactly "news".
    val filteredChannels = remember(selectedCategoryID, channels) {
        if (selectedCategoryID == "all") channels else channels.filter { it.groupID == selectedCategoryID }
    }
    val currentCategoryName = categories.firstOrNull { it.id == selectedCategoryID }?.name ?: "Channels"
    // indexOfFirst gives -1 when there is no match, which is clamped to 0. The index only sets the
    // category list's first scroll position.
    val selectedCategoryIndex = categories.indexOfFirst { it.id == selectedCategoryID }.coerceAtLeast(0)
    val categoryListState = rememberLazyListState(initialFirstVisibleItemIndex = selectedCategoryIndex)
    val channelListState = rememberLazyListState()
    val scope = rememberCoroutineScope()

    // Every category change, including the first composition, scrolls the channel list back to the
    // top so it does not keep an offset from the old list.
    LaunchedEffect(selectedCategoryID) {
        channelListState.scrollToItem(0)
    }

    // The same focusRequester given as the modal's initial focus is also handed to both list
    // content builders, together with the shared category state.
    AkiTVProviderModal(onDismiss = onClose, initialFocus = focusRequester) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.82f))
                .windowInsetsPadding(WindowInsets.safeDrawing),
            contentAlignment = Alignment.TopStart,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(28.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The category column has a fixed 264dp width, and the channel column takes the
                // rest of the row.
                Column(
                    modifier = Modifier
                        .width(264.dp)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.045f))
                        .padding(horizontal = 14.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text("Categories", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black)
                    // The count includes the synthetic All Channels entry, so ten provider groups
                    // show as 11 groups.
                    Text(
                        text = "${categories.size} groups",
                        color = Color.White.copy(alpha = 0.46f),
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    // The category rows are ChannelGroupItem: a click also loads the category's guide, and
                    // Right moves into the channel list.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        state = categoryListState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(14.dp),
                        content = ChannelGroupListContent(categories, channels, focusRequester, selectedCategoryState, filteredChannels, scope, channelListState, channelListFocusRequester, viewModel),
                    )
                }

                // weight(1f) gives this column all the width left after the category column and
                // the 6dp spacing.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(24.dp))
                        .background(Color.White.copy(alpha = 0.045f))
                        .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(24.dp))
                        .padding(horizontal = 20.dp, vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(4.dp),
                        ) {
                            Text("TV Guide", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Black)
                            Text(
                                text = "$currentCategoryName • ${filteredChannels.size} channels",
                                color = Color.White.copy(alpha = 0.52f),
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        GuideHeaderButton(label = "Close", icon = Icons.Default.Close, onClick = onClose)
                    }

                    // The summary always describes the playing channel, not the highlighted
                    // category or row.
                    CurrentGuideSummary(viewModel = viewModel, channel = selectedChannel)

                    // Shown above the list, which then has no rows.
                    if (filteredChannels.isEmpty()) {
                        Text("No channels in this category.", color = Color.White, fontSize = 14.sp)
                    }

                    // Rows are keyed by channel id, so ids must be unique within the filtered list. A click
                    // plays the channel and closes the guide; Left goes back to the categories.
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth(),
                        state = channelListState,
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        contentPadding = PaddingValues(start = 14.dp, top = 14.dp, end = 14.dp, bottom = 100.dp),
                        content = ChannelListContent(filteredChannels, selectedChannel, viewModel, channelListFocusRequester, scope, categoryListState, categories, focusRequester, selectedCategoryState, onClose),
                    )
                }
            }
        }
    }
}

/**
 * Shows the playing channel's logo, name, current title and a status line that falls back from the
 * time range to the next title to a pending note.
 */
@Composable
private fun CurrentGuideSummary(
    viewModel: AkiViewModel,
    channel: Channel,
) {
    val currentProgram = currentLiveProgramFor(viewModel, channel)
    val nextProgram = nextLiveProgramFor(viewModel, channel)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(Color.Black.copy(alpha = 0.24f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(18.dp))
            .padding(14.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LivePlayerChannelLogo(channel = channel, size = 48)
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(channel.name, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                text = currentProgram?.title ?: "Program information unavailable",
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, with no current programme but a next one titled News, the line reads
            // "Up Next: News". With neither, it reads "Guide data pending".
            Text(
                text = currentProgram?.let { liveProgramTimeRange(viewModel, channel, it) }
                    ?: nextProgram?.let { "Up Next: ${it.title}" }
                    ?: "Guide data pending",
                color = Color.White.copy(alpha = 0.52f),
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Always labelled Now Playing, because the summary is only ever given the selected
        // channel.
        LiveStatusPill(text = "Now Playing", tint = Color(0xFF34EA7B))
    }
}

/**
 * Passes its arguments straight to AkiTVActionButton, with no focus modifier.
 */
@Composable
private fun GuideHeaderButton(
    label: String,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    AkiTVActionButton(
        label = label,
        onClick = onClick,
        icon = icon,
    )
}

/**
 * Draws a square logo tile whose corner radius is size / 5 in integer math; for example, size 48
 * gives 9dp corners.
 */
@Composable
internal fun LivePlayerChannelLogo(
    channel: Channel?,
    size: Int,
) {
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(RoundedCornerShape((size / 5).dp))
            .background(Color.White.copy(alpha = 0.08f))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape((size / 5).dp)),
        contentAlignment = Alignment.Center,
    ) {
        // A null channel, or a null or empty logoURL, shows the TV icon at 48% of the tile size
        // instead, which is 23.04dp for size 48.
        if (!channel?.logoURL.isNullOrEmpty()) {
            AsyncImage(
                model = channel?.logoURL,
                contentDescription = null,
                contentScale = ContentScale.Fit,
                modifier = Modifier.fillMaxSize().padding(6.dp),
            )
        } else {
            Icon(
                imageVector = Icons.Default.Tv,
                contentDescription = null,
                tint = Color.White.copy(alpha = 0.44f),
                modifier = Modifier.size((size * 0.48f).dp),
            )
        }
    }
}

/**
 * Pill with a solid dot in the tint and a background and border in faded tint. The 999dp radius
 * rounds the ends fully for any realistic height.
 */
@Composable
fun LiveStatusPill(text: String, tint: Color) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(999.dp))
            .background(tint.copy(alpha = 0.16f))
            .border(1.dp, tint.copy(alpha = 0.28f), RoundedCornerShape(999.dp))
            .padding(horizontal = 9.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(6.dp)
                .background(tint, CircleShape),
        )
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Black, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/**
 * Start and end epoch seconds are turned into milliseconds, then the channel's hour offset is
 * added; an offset of 2 adds 7,200,000 ms. The range check includes both ends, so at a boundary
 * where one programme ends as the next begins, the earlier entry in the list wins. A channel with
 * no EPG entries gives null.
 */
fun currentLiveProgramFor(viewModel: AkiViewModel, channel: Channel): ProgramEntry? {
    val now = viewModel.currentTime
    val offsetMs = viewModel.getOffsetForChannel(channel.id).toLong() * 3_600_000L
    return viewModel.epgEntries[channel.id]?.firstOrNull { program ->
        val start = program.startDateEpoch * 1000L + offsetMs
        val end = program.endDateEpoch * 1000L + offsetMs
        now in start..end
    }
}

/**
 * Only programmes starting strictly after now count. The minimum is taken on raw startDateEpoch,
 * which orders the same as the shifted times because one offset applies to the whole channel. No
 * later entries gives null.
 */
fun nextLiveProgramFor(viewModel: AkiViewModel, channel: Channel): ProgramEntry? {
    val now = viewModel.currentTime
    val offsetMs = viewModel.getOffsetForChannel(channel.id).toLong() * 3_600_000L
    return viewModel.epgEntries[channel.id]
        ?.filter { program -> program.startDateEpoch * 1000L + offsetMs > now }
        ?.minByOrNull { program -> program.startDateEpoch }
}

/**
 * Formats the offset-shifted start and end in the device's default locale and time zone, joined by
 * an en dash, for example "8:00 PM – 9:30 PM". A new formatter is built on each call.
 */
fun liveProgramTimeRange(viewModel: AkiViewModel, channel: Channel, program: ProgramEntry): String {
    val offsetMs = viewModel.getOffsetForChannel(channel.id).toLong() * 3_600_000L
    val formatter = SimpleDateFormat("h:mm a", Locale.getDefault())
    return "${formatter.format(Date(program.startDateEpoch * 1000L + offsetMs))} – ${formatter.format(Date(program.endDateEpoch * 1000L + offsetMs))}"
}
