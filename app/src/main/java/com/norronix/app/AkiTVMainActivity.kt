/*
 * Hosts the TV app's single activity and the Compose tree that routes between its screens. The
 * activity installs the splash screen, starts the Cast context and sets dark-themed content. On
 * lifecycle events it reaches the same AkiViewModel to save VOD progress and to pause, resume or
 * release the shared player session. AkiMainScreen supplies the card-actions handler to
 * descendants. AkiMainScreenContent then passes a startup gate and a library-loading gate before
 * drawing a full-screen player, a details or insights overlay, or ScaffoldContent. All navigation
 * is view-model state that the back handler and tab callbacks write and composition reads.
 */
package com.norronix.app

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.norronix.app.playback.AkiStartupSound
import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norronix.app.data.entities.ProviderEntity
import com.norronix.app.models.Channel
import com.norronix.app.ui.components.AkiTVBrowseFocusScope
import com.norronix.app.ui.components.akiTVBrowseFocus
import com.norronix.app.ui.components.AkiTVCardActionsMenu
import com.norronix.app.ui.components.AkiTVCatalogSkeleton
import com.norronix.app.ui.components.AkiTVConnectionStatusModal
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper
import com.norronix.app.ui.components.AkiTVNavigation
import com.norronix.app.ui.components.AkiTVProviderModal
import com.norronix.app.ui.components.AkiTVProviderNoticeContent
import com.norronix.app.ui.components.AkiTVStartupLoading
import com.norronix.app.ui.components.LocalAkiTVCardActions
import com.norronix.app.ui.screens.AkiTVAccountView
import com.norronix.app.ui.screens.AkiTVFavoritesView
import com.norronix.app.ui.screens.AkiTVHomeLandingView
import com.norronix.app.ui.screens.AkiTVLivePlayer
import com.norronix.app.ui.screens.AkiTVLiveTVView
import com.norronix.app.ui.screens.AkiTVMovieDetailsView
import com.norronix.app.ui.screens.AkiTVMoviesView
import com.norronix.app.ui.screens.AkiTVPaywallView
import com.norronix.app.ui.screens.AkiTVProviderInsightsView
import com.norronix.app.ui.screens.AkiTVSearchView
import com.norronix.app.ui.screens.AkiTVSeriesDetailsView
import com.norronix.app.ui.screens.AkiTVSeriesView
import com.norronix.app.ui.screens.AkiTVSettingsView
import com.norronix.app.ui.screens.AkiTVVODPlayer
import com.norronix.app.ui.screens.AkiTVVodPreparationScreen
import com.norronix.app.update.TVAppUpdatePrompt
import java.text.NumberFormat

/**
 * ViewModelProvider(this) in the lifecycle methods returns the same AkiViewModel instance that
 * viewModel() gives AkiMainScreen, because both are scoped to this activity's ViewModelStore.
 */
class AkiTVMainActivity : AppCompatActivity() {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        // installSplashScreen has to run before super.onCreate for the splash screen library to
        // take over the launch theme.
        val splashScreen = installSplashScreen()
        super.onCreate(savedInstanceState)
        
        // Any exception from creating the Cast context is logged and swallowed, so the activity
        // still starts on devices where Cast cannot initialize.
        try {
            com.google.android.gms.cast.framework.CastContext.getSharedInstance(this)
        } catch (e: Exception) {
            android.util.Log.e("AkiCast", "CastContext init failed", e)
        }
        
        // Remove the splash screen without an exit animation
        splashScreen.setOnExitAnimationListener { it.remove() }
        
        setContent {
            // Always uses the dark theme
            NorroNixTheme(darkTheme = true) {
                AkiMainScreen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        // The view model is told the app is in the foreground before the player session resumes
        // whatever it paused in onPause or onStop.
        vm.onAppForeground()
        vm.playerSession.resumeOnReturn()
    }

    override fun onPause() {
        // The startup sound is stopped first, so it cannot keep playing once the activity leaves
        // the foreground.
        AkiStartupSound.stop()
        super.onPause()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        // Progress is saved and cloud history flushed before the player is paused. A normal move
        // to the background runs both onPause and onStop, so saveCurrentVodProgress is called
        // twice.
        vm.saveCurrentVodProgress()
        vm.flushCloudHistory()
        vm.playerSession.player.pause()
    }

    override fun onStop() {
        super.onStop()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        vm.saveCurrentVodProgress()
        vm.playerSession.player.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        val vm = androidx.lifecycle.ViewModelProvider(this)[AkiViewModel::class.java]
        // The player session is released only here; onPause and onStop just pause it, so
        // resumeOnReturn can continue playback.
        vm.playerSession.release()
    }
}

/**
 * Draws a channel as two separate focus targets side by side: a wide play card and a round
 * favorite toggle. A long press on the card sends ("channel", id) to the handler from
 * LocalAkiTVCardActions.
 */
@Composable
fun ChannelCard(channel: Channel, isFavorite: Boolean, onToggleFavorite: () -> Unit, isSelected: Boolean, onClick: () -> Unit) {
    val cardActions = LocalAkiTVCardActions.current
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .padding(8.dp)
            .width(240.dp)
            .height(110.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        AkiTVFocusWrapper(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .akiTVBrowseFocus("channel:${channel.id}"),
            onClick = onClick,
            focusedScale = 1.025f,
            onLongClick = { cardActions("channel", channel.id) },
        ) { _ ->
            Column(
                modifier = Modifier.padding(12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(text = channel.name, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Black, maxLines = 2)
                // isSelected only changes the label and its colour; the click action is the same
                // either way.
                Text(
                    text = if (isSelected) "Playing" else "Press OK to play",
                    color = if (isSelected) AkiTVFocusStyle.cyan else Color.Gray,
                    fontSize = 12.sp,
                )
            }
        }
        AkiTVFocusWrapper(
            modifier = Modifier
                .size(44.dp)
                .akiTVBrowseFocus("channel-favorite:${channel.id}"),
            onClick = onToggleFavorite,
            shape = CircleShape,
        ) { _ ->
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // The content description states what pressing the button will do, so it names
                // removal when isFavorite is true and adding otherwise.
                Icon(
                    imageVector = if (isFavorite) Icons.Default.Favorite else Icons.Default.FavoriteBorder,
                    contentDescription = if (isFavorite) {
                        "Remove ${channel.name} from favorites"
                    } else {
                        "Favorite ${channel.name}"
                    },
                    tint = if (isFavorite) AkiTVFocusStyle.cyan else Color.White,
                )
            }
        }
    }
}

/**
 * Provides a handler that maps (type, id) to viewModel.showCardActions, so a long press on any
 * card below, such as ChannelCard, opens the actions menu that AkiMainScreenContent draws from
 * viewModel.cardActions.
 */
@Composable
fun AkiMainScreen(
    viewModel: AkiViewModel = viewModel()
) {
    CompositionLocalProvider(LocalAkiTVCardActions provides { type, id -> viewModel.showCardActions(type, id) }) {
        AkiMainScreenContent(viewModel)
    }
}

@Composable
private fun AkiMainScreenContent(viewModel: AkiViewModel) {
    // This dialog is composed before the startup and loading gates, so a playback notice can
    // appear over every phase. Retry clears the notice first and then asks the player session to
    // retry the current item.
    viewModel.playbackConnectionNotice?.let { message ->
        ProviderConnectionNoticeDialog(
            notice = message,
            blocked = viewModel.playbackConnectionBlocked,
            onRetry = {
                viewModel.playbackConnectionNotice = null
                viewModel.playerSession.retryCurrent()
            },
            onClose = { viewModel.playbackConnectionNotice = null },
        )
    }
    val providers by viewModel.providers.collectAsState()
    val favoriteChannelIDs by viewModel.favoriteChannelIDs.collectAsState()
    // The holder is remembered at this level, above the overlay branches. While a details view,
    // insights view or player replaces the browse scaffold, the per-screen saved state it holds
    // survives and is restored on return.
    val holder = rememberSaveableStateHolder()
    val selectedMovie = viewModel.showingMovieDetails
    val selectedSeries = viewModel.showingSeriesDetails
    val context = LocalContext.current

    // This re-runs whenever the provider list changes. An empty list is skipped, and `forceShow =
    // false` is passed on every run.
    LaunchedEffect(providers) {
        if (providers.isNotEmpty()) {
            viewModel.checkAllConnections(providers, forceShow = false)
        }
    }

    // The startup flag is plain remembered state. Once set to true it stays true for this
    // composition, so later loading is handled by the isLoading gate below and not by the startup
    // screen.
    var startupCompleted by remember { mutableStateOf(false) }
    if (!startupCompleted) {
        val finishingSavedScreen = viewModel.isRestoringScreen(AkiScreen.Landing)
        // Startup completes only when both keys are false. For example, while Landing is still
        // being restored or isLoading is true, the startup loading screen stays up and
        // logStartupVisible is not called.
        LaunchedEffect(finishingSavedScreen, viewModel.isLoading) {
            if (!finishingSavedScreen && !viewModel.isLoading) {
                startupCompleted = true
                viewModel.logStartupVisible()
            }
        }
        // An empty enabled back handler consumes Back, so the activity cannot be closed during
        // startup.
        BackHandler(enabled = true) {}
        AkiTVStartupLoading(viewModel)
        // Returning here keeps every composable below, including dialogs and navigation, out of
        // the tree until startup completes.
        return
    }

    viewModel.cardActions?.let {
        AkiTVCardActionsMenu(
            actions = it,
            onDismiss = { viewModel.cardActions = null },
        )
    }
    // Card-action errors reuse the connection notice dialog with blocked set to false, so no retry
    // control is offered and onRetry does nothing.
    viewModel.cardActionError?.let { message ->
        ProviderConnectionNoticeDialog(
            notice = message,
            blocked = false,
            onRetry = {},
            onClose = { viewModel.cardActionError = null },
        )
    }

    // Startup needs isLoading to be false, so this gate applies when loading starts again after
    // startup. It shows the setup screen and consumes Back for as long as loading lasts.
    if (viewModel.isLoading) {
        BackHandler(enabled = true) {}
        LibrarySetupScreen(viewModel)
        return
    }
    TVAppUpdatePrompt()

    // Each Back press undoes only the first state that matches, from top to bottom. For example,
    // on Live with a group selected, the first press clears the group, the second stops the player
    // and goes to Landing, and the third finishes the activity. From the VOD player, Back saves
    // progress, stops playback and returns to Series if an episode is selected, otherwise to
    // Movies.
    BackHandler(enabled = true) {
        if (viewModel.vodPreparation != null) { viewModel.cancelVodPreparation() }
        else if (viewModel.showingMovieDetails != null) { viewModel.showingMovieDetails = null }
        else if (viewModel.showingSeriesDetails != null) { viewModel.showingSeriesDetails = null }
        else if (viewModel.showingProviderInsights != null) { viewModel.showingProviderInsights = null }
        else if (viewModel.selectedProvider != null) { viewModel.selectedProvider = null }
        else if (viewModel.currentScreen == AkiScreen.VODPlayer) { viewModel.saveCurrentVodProgress(); viewModel.playerSession.stop(); viewModel.currentScreen = if (viewModel.selectedEpisode != null) AkiScreen.Series else AkiScreen.Movies }
        else if (viewModel.currentScreen == AkiScreen.LivePlayer) { viewModel.currentScreen = AkiScreen.Live }
        else if (viewModel.currentScreen == AkiScreen.Live) { if (viewModel.selectedGroupID != null) viewModel.selectedGroupID = null else {
            viewModel.playerSession.stop()
            viewModel.currentScreen = AkiScreen.Landing
        } }
        else if (viewModel.currentScreen != AkiScreen.Landing) { viewModel.currentScreen = AkiScreen.Landing }
        else { (context as? Activity)?.finish() }
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Full screen overlays take precedence
        if (viewModel.currentScreen == AkiScreen.VODPlayer || viewModel.currentScreen == AkiScreen.LivePlayer) {
            // No holder is passed because the player branch of ScaffoldContent never composes the
            // browse content that uses it.
            ScaffoldContent(viewModel, providers)
        }
        else if (selectedMovie != null) { AkiTVMovieDetailsView(selectedMovie, viewModel, onBack = { viewModel.showingMovieDetails = null }) }
        else if (selectedSeries != null) { AkiTVSeriesDetailsView(selectedSeries, viewModel, onBack = { viewModel.showingSeriesDetails = null }) }
        else if (viewModel.showingProviderInsights != null) {
            AkiTVProviderInsightsView(
                provider = viewModel.showingProviderInsights!!,
                viewModel = viewModel,
                onBack = { viewModel.showingProviderInsights = null },
            )
        }
        else { ScaffoldContent(viewModel, providers, holder) }

        // The modal is drawn after the content in the same Box, so it sits on top of whichever
        // branch was chosen.
        if (viewModel.showConnectionModal) {
            AkiTVConnectionStatusModal(
                alerts = viewModel.connectionAlerts,
                onDismiss = { viewModel.showConnectionModal = false },
                onRetry = { viewModel.checkAllConnections(viewModel.providers.value, forceShow = true) },
                onOpenSources = {
                    viewModel.showingProviderInsights = null
                    viewModel.showingMovieDetails = null
                    viewModel.showingSeriesDetails = null
                    viewModel.showConnectionModal = false
                    viewModel.selectedProvider = null
                    viewModel.currentScreen = AkiScreen.Sources
                },
                onOpenProvider = { id ->
                    viewModel.showingProviderInsights = null
                    viewModel.showingMovieDetails = null
                    viewModel.showingSeriesDetails = null
                    viewModel.showConnectionModal = false
                    viewModel.selectedProvider = viewModel.providers.value.firstOrNull { it.id == id }
                    viewModel.currentScreen = AkiScreen.Sources
                },
                isChecking = viewModel.isCheckingConnections,
            )
        }
    }
    // The VOD preparation screen is composed after the Box, so it is drawn above everything else
    // on the screen.
    AkiTVVodPreparationScreen(viewModel)
}

@Composable
fun ScaffoldContent(viewModel: AkiViewModel, providers: List<ProviderEntity>, browsingState: SaveableStateHolder = rememberSaveableStateHolder()) {
    val mainContent: @Composable () -> Unit = {
        browsingState.SaveableStateProvider(viewModel.currentScreen.name) {
            AkiTVBrowseFocusScope {
                MainContentArea(viewModel = viewModel)
            }
        }
    }

    if (viewModel.currentScreen == AkiScreen.LivePlayer || viewModel.currentScreen == AkiScreen.VODPlayer) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.TopStart) {
            when (viewModel.currentScreen) {
                AkiScreen.LivePlayer -> AkiTVLivePlayer(viewModel, onBack = { viewModel.currentScreen = AkiScreen.Live })
                // Closing the VOD player saves progress, stops playback and reopens the details
                // view of what was playing: the series if an episode was selected, otherwise the
                // movie. It then switches the screen and clears both selections. The selections
                // are read before they are cleared, so this order matters.
                AkiScreen.VODPlayer -> AkiTVVODPlayer(viewModel, onBack = { viewModel.saveCurrentVodProgress(); viewModel.playerSession.stop(); if (viewModel.selectedEpisode != null) viewModel.showingSeriesDetails = viewModel.selectedSeries else if (viewModel.selectedMovie != null) viewModel.showingMovieDetails = viewModel.selectedMovie; viewModel.currentScreen = if (viewModel.selectedEpisode != null) AkiScreen.Series else AkiScreen.Movies; viewModel.selectedEpisode = null; viewModel.selectedMovie = null })
                else -> {}
            }
        }
    } else if (viewModel.selectedProvider == null) {
        AkiTVNavigation(
            selectedTab = viewModel.currentScreen,
            onTabSelected = {
                if (viewModel.currentScreen == AkiScreen.Live || viewModel.currentScreen == AkiScreen.LivePlayer || viewModel.currentScreen == AkiScreen.VODPlayer) {
                    viewModel.playerSession.stop()
                }
                viewModel.currentScreen = it
            },
            content = mainContent
        )
    } else {
        mainContent()
    }
}

/**
 * Shared by the loading gate and by MainContentArea when catalog setup is required. In the second
 * case isLoading may be false, which shows the "incomplete" texts and hides the progress bar.
 */
@Composable
private fun LibrarySetupScreen(viewModel: AkiViewModel) {
    val view = LocalView.current
    // Keyed on isLoading, the effect records the view's previous keepScreenOn, forces it on while
    // loading and restores the recorded value when disposed. When isLoading changes from true to
    // false, the old value is restored and the rerun does not set it again.
    DisposableEffect(view, viewModel.isLoading) {
        val oldKeepScreenOn = view.keepScreenOn
        if (viewModel.isLoading) view.keepScreenOn = true
        onDispose { view.keepScreenOn = oldKeepScreenOn }
    }
    val firstFocus = remember { FocusRequester() }
    // Focus is requested once on first composition, so the box holds focus and its preview handler
    // receives the remote's keys.
    LaunchedEffect(Unit) {
        firstFocus.requestFocus()
    }
    val accent = AkiTVFocusStyle.cyan
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.radialGradient(
                    colors = listOf(
                        Color(0xFF102A45),
                        Color(0xFF070E1B),
                        Color(0xFF030711),
                    ),
                    radius = 1_200f,
                )
            )
            .onPreviewKeyEvent { viewModel.isLoading }
            .focusRequester(firstFocus)
            .focusable(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier
                .widthIn(max = 580.dp)
                .padding(horizontal = 32.dp, vertical = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Image(
                painter = painterResource(R.drawable.library_splash_logo),
                contentDescription = "NorroNix",
                modifier = Modifier
                    .width(180.dp)
                    .height(46.dp),
                contentScale = ContentScale.Fit,
            )
            Spacer(Modifier.height(20.dp))
            Text(
                text = "YOUR ENTERTAINMENT, COMING TOGETHER",
                color = accent.copy(alpha = 0.8f),
                fontSize = 8.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (viewModel.isLoading) "Preparing your library" else "Library setup incomplete",
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            Text(
                text = if (viewModel.isLoading) {
                    "Collecting your channels, movies, series and categories."
                } else {
                    "Open Sources and refresh your provider to finish setup."
                },
                color = Color.White.copy(alpha = 0.65f),
                fontSize = 11.sp,
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(20.dp))
            if (viewModel.isLoading) {
                LinearProgressIndicator(
                    modifier = Modifier
                        .width(360.dp)
                        .height(3.dp)
                        .clip(RoundedCornerShape(3.dp)),
                    color = accent,
                    trackColor = Color.White.copy(alpha = 0.08f),
                )
                Spacer(Modifier.height(12.dp))
                Text(
                    text = "Syncing with your provider",
                    color = accent.copy(alpha = 0.8f),
                    fontSize = 9.sp,
                )
            }
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                // Each counter takes an equal third of the row through weight(1f) and shows the
                // current size of the view model's list.
                LibrarySetupCounter("Live channels", viewModel.channels.size, Icons.Default.LiveTv, Modifier.weight(1f))
                LibrarySetupCounter("Movies", viewModel.movies.size, Icons.Default.Movie, Modifier.weight(1f))
                LibrarySetupCounter("Series", viewModel.series.size, Icons.Default.VideoLibrary, Modifier.weight(1f))
            }
            Spacer(Modifier.height(16.dp))
            Text(
                text = if (viewModel.isLoading) {
                    "Your library opens automatically when setup is complete.\nLarge libraries may take a little longer."
                } else {
                    "Your saved source details are ready for another attempt."
                },
                color = Color.White.copy(alpha = 0.4f),
                fontSize = 9.sp,
                textAlign = TextAlign.Center,
                lineHeight = 14.sp,
            )
        }
    }
}

@Composable
private fun LibrarySetupCounter(label: String, count: Int, icon: ImageVector, modifier: Modifier) {
    Column(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .padding(horizontal = 10.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(17.dp),
            tint = AkiTVFocusStyle.cyan.copy(alpha = 0.75f),
        )
        Text(
            text = NumberFormat.getIntegerInstance().format(count),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = label,
            color = Color.White.copy(alpha = 0.55f),
            fontSize = 9.sp,
        )
    }
}

@Composable
fun MainContentArea(viewModel: AkiViewModel) {
    // Only the catalog screens are gated; Settings, Account and Sources remain reachable, so the
    // user can open Sources and refresh a provider as the setup text suggests.
    if (viewModel.catalogSetupRequired &&
        viewModel.currentScreen in setOf(
            AkiScreen.Landing,
            AkiScreen.Live,
            AkiScreen.Movies,
            AkiScreen.Series,
            AkiScreen.Search,
            AkiScreen.Favorites,
        )
    ) {
        LibrarySetupScreen(viewModel)
        return
    }
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // While the current screen is being restored, a skeleton with the screen's title is shown
        // instead of its content.
        if (viewModel.isRestoringScreen(viewModel.currentScreen)) {
            AkiTVCatalogSkeleton(viewModel.currentScreen.title)
        } else when (viewModel.currentScreen) {
            AkiScreen.Landing -> AkiTVHomeLandingView(viewModel)
            AkiScreen.Live -> AkiTVLiveTVView(viewModel)
            AkiScreen.Movies -> AkiTVMoviesView(viewModel)
            AkiScreen.Series -> AkiTVSeriesView(viewModel)
            AkiScreen.Favorites -> AkiTVFavoritesView(viewModel)
            AkiScreen.Search -> AkiTVSearchView(viewModel)
            AkiScreen.Settings -> AkiTVSettingsView(viewModel)
            AkiScreen.Account -> AkiTVAccountView(viewModel)
            AkiScreen.Sources -> {
                // Sources has its own holder nested inside the screen-name provider, keyed by the
                // selected provider's id or "source-list", so the list and each provider's page
                // keep separate saved state.
                val saveableStateHolder = rememberSaveableStateHolder()
                val selected = viewModel.selectedProvider
                val restorationKey = selected?.id ?: "source-list"
                saveableStateHolder.SaveableStateProvider(restorationKey) {
                    AkiTVBrowseFocusScope {
                        // SourcesScreenContent returns a composable function that is invoked
                        // immediately inside the focus scope.
                        SourcesScreenContent(selected, viewModel).invoke()
                    }
                }
            }
            else -> {}
        }
        // The paywall is drawn over the current screen within the same Box and is dismissed by
        // clearing showPaywall.
        if (viewModel.showPaywall) {
            AkiTVPaywallView(viewModel, onDismiss = { viewModel.showPaywall = false })
        }
    }
}

/**
 * Wraps a notice in the provider modal. dismissFocus is shared between the modal and the content,
 * so the modal's initial focus lands on the content's dismiss control. The retry button appears
 * only when blocked is true.
 */
@Composable
fun ProviderConnectionNoticeDialog(
    notice: String,
    blocked: Boolean,
    onRetry: () -> Unit,
    onClose: () -> Unit,
) {
    val dismissFocus = remember { FocusRequester() }
    AkiTVProviderModal(onDismiss = onClose, initialFocus = dismissFocus) {
        Surface(
            modifier = Modifier.widthIn(max = 620.dp).fillMaxWidth(0.9f),
            shape = RoundedCornerShape(20.dp),
            color = AkiTVFocusStyle.surface,
        ) {
            AkiTVProviderNoticeContent(
                message = notice,
                onDismiss = onClose,
                initialFocus = dismissFocus,
                showRetry = blocked,
                onRetry = onRetry,
            )
        }
    }
}
