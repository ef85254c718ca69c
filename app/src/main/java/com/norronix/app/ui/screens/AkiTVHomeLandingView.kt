/*
 * Builds the Compose screens for the TV home route and for a separate cinematic landing page.
 * AkiTVHomeLandingView reads the view model's provider flow and catalog lists, then picks one of
 * two layouts. The empty home is a welcome panel plus placeholder category tiles. The dashboard is
 * a hero, a continue-watching row and a row of live categories. Navigation happens in click
 * handlers that write viewModel.currentScreen, and for live categories also selectedGroupID, so
 * the view model holds the state these views share. CinematicLandingContent takes two callbacks
 * and lays out the logo, text and a pair of LandingActionButtons for landscape or portrait, over
 * an animated star field.
 */
package com.norronix.app.ui.screens

import android.content.res.Configuration
import android.util.Log
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Book
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.R
import com.norronix.app.ui.components.AkiTVFocusWrapper
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.style.TextOverflow
import coil.compose.AsyncImage
import com.norronix.app.AkiScreen
import com.norronix.app.ui.components.AkiTVActionButton
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.LocalAkiTVCardActions
import com.norronix.app.ui.components.akiTVBrowseFocus

/**
 * Chooses between the two home layouts from the provider list and the catalog lists. As side
 * effects it also stops leftover playback and logs the route state.
 */
@Composable
fun AkiTVHomeLandingView(viewModel: AkiViewModel) {
    // With by and collectAsState, the providers flow becomes state, so a new provider list
    // recomposes this function and can switch the layout.
    val providers by viewModel.providers.collectAsState()
    // True if any one of channels, movies or series has items, and recomputed on every
    // recomposition rather than collected as state here.
    val hasCatalogContent = viewModel.channels.isNotEmpty() || viewModel.movies.isNotEmpty() || viewModel.series.isNotEmpty()

    // Keyed on Unit, so this runs once each time the landing view enters composition and stops any
    // playback session left over from before, not on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.playerSession.stop()
    }

    // Logs only when the provider count or the catalog flag changes; a change in channel, movie or
    // series counts alone does not log again.
    LaunchedEffect(providers.size, hasCatalogContent) {
        // Example: with 2 providers and 1500 channels it logs "route providers=2 has_catalog=true
        // channels=1500 movies=0 series=0". The counts are read when the effect runs, not when the
        // keys last changed.
        Log.i("AkiTVHome", "route providers=${providers.size} has_catalog=$hasCatalogContent channels=${viewModel.channels.size} movies=${viewModel.movies.size} series=${viewModel.series.size}")
    }

    // Both conditions must hold. A provider with an empty catalog, or catalog items with no
    // providers, still shows the empty home view.
    if (providers.isNotEmpty() && hasCatalogContent) {
        AkiTVHomeDashboardView(viewModel = viewModel)
    } else {
        AkiTVEmptyHomeView(viewModel = viewModel)
    }
}

/**
 * Home without a usable library: the welcome panel, then what a source brings.
 */
@Composable
fun AkiTVEmptyHomeView(viewModel: AkiViewModel) {
    // Without by, providers is the State object itself, so the welcome item reads its value where
    // it is used rather than here.
    val providers = viewModel.providers.collectAsState()
    // Builds the four placeholder categories once per composition of this view. Each id is an
    // AkiScreen enum name and each groupID is null, because AndroidTVEmptyCategorySection turns
    // the id back into a screen with AkiScreen.valueOf.
    val categories = remember {
        listOf(
            AndroidTVHomeCategory(AkiScreen.Live.name, "Live TV", Icons.Default.LiveTv, null),
            AndroidTVHomeCategory(AkiScreen.Movies.name, "Movies", Icons.Default.Movie, null),
            AndroidTVHomeCategory(AkiScreen.Series.name, "Series", Icons.Default.VideoLibrary, null),
            AndroidTVHomeCategory(AkiScreen.Search.name, "Search", Icons.Default.Search, null),
        )
    }
    // Holds two fixed items keyed "welcome" and "categories". Stable keys keep each item's
    // remembered state tied to its slot when the list recomposes.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(horizontal = 32.dp, vertical = 28.dp),
        verticalArrangement = Arrangement.spacedBy(28.dp)
    ) {
        // The builder call returns a function of the item scope, and (this) runs it with this
        // item's LazyItemScope, so its content is composed inside the item.
        item(key = "welcome") { AkiTVEmptyHomeWelcomeItem(viewModel, providers)(this) }
        item(key = "categories") { AkiTVEmptyHomeCategoriesItem(viewModel, categories)(this) }
    }
}

/**
 * Home with sources and a catalog: the hero, continue watching and the live categories.
 */
@Composable
fun AkiTVHomeDashboardView(viewModel: AkiViewModel) {
    // Read once per composition. An empty list leaves out the "continue" item below.
    val continueItems = viewModel.homeContinueItems
    // Live categories with at least one channel, in the provider's order.
    val categories = viewModel.browseCatalog.live.categories.map { AndroidTVHomeCategory(it.id, it.name, Icons.Default.LiveTv, it.id) }
    // Items are added conditionally, so the list holds one to three items, and "hero" is always
    // first.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentPadding = PaddingValues(vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(24.dp)
    ) {
        // Uses the same pattern as the empty home: the builder returns a function of the item
        // scope that runs with this item's scope.
        item(key = "hero") { AkiTVHomeHeroItem(viewModel)(this) }
        // The row is left out until something has been watched.
        if (continueItems.isNotEmpty()) {
            item(key = "continue") { AkiTVHomeContinueItem(viewModel, continueItems)(this) }
        }
        if (categories.isNotEmpty()) {
            item(key = "live") { AkiTVHomeLiveItem(viewModel, categories)(this) }
        }
    }
}

/**
 * The noProviders flag switches the title, body text and button label between two wordings. Under
 * both wordings the button sets currentScreen to AkiScreen.Sources.
 */
@Composable
internal fun AndroidTVEmptyWelcomePanel(viewModel: AkiViewModel, noProviders: Boolean) {
    // Remembered, so the same requester stays bound to the button across recompositions. The
    // effect below runs after the composition that attaches it, so requestFocus finds it already
    // bound.
    val actionFocus = remember { FocusRequester() }
    // Focus starts on the action, so the remote's select opens Sources at once.
    LaunchedEffect(Unit) { actionFocus.requestFocus() }
    // Clip comes before background, so the gradient fill follows the 20dp rounded corners. The
    // 28dp padding comes after the background, so it spaces the content inside the card.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF102A45), Color(0xFF070E1B))))
            .padding(28.dp),
        horizontalArrangement = Arrangement.spacedBy(32.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Image(
            painter = painterResource(id = R.drawable.ic_splash_logo),
            contentDescription = "NorroNix",
            modifier = Modifier.size(120.dp),
            contentScale = ContentScale.Fit
        )
        // weight(1f) gives the text column all the width left after the 120dp logo and the 32dp
        // gap.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (noProviders) "Welcome to NorroNix" else "Your library is empty",
                color = Color.White,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = if (noProviders) {
                    "Add an IPTV source (Xtream Codes, M3U playlist, XMLTV guide or Stalker portal) to watch Live TV, Movies and Series."
                } else {
                    "Your sources have no channels, movies or series yet. Open Sources to refresh them."
                },
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(6.dp))
            // widthIn(min = 180.dp) keeps the button from shrinking below 180dp for a short label.
            // The same modifier chain binds actionFocus, applies the shared welcome-panel focus
            // properties and tags the button "home:welcome".
            AkiTVActionButton(
                label = if (noProviders) "Add Source" else "Open Sources",
                onClick = { viewModel.currentScreen = AkiScreen.Sources },
                modifier = Modifier
                    .widthIn(min = 180.dp)
                    .focusRequester(actionFocus)
                    .focusProperties(AndroidTVEmptyWelcomePanelFocusProperties)
                    .akiTVBrowseFocus("home:welcome"),
                icon = Icons.Default.AddCircle
            )
        }
    }
}

/**
 * Shows the placeholder tiles under one heading. Each tile's click converts its id back into a
 * screen.
 */
@Composable
internal fun AndroidTVEmptyCategorySection(viewModel: AkiViewModel, categories: List<AndroidTVHomeCategory>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Once a source is added", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // AkiScreen.valueOf throws IllegalArgumentException for a name that is not an
            // AkiScreen constant, so every category passed here needs an enum name as its id, as
            // the list built in AkiTVEmptyHomeView has. With weight(1f), four tiles split the row
            // evenly after three 14dp gaps.
            categories.forEach { category ->
                AndroidTVCategoryTile(
                    category = category,
                    subtitle = "Empty until a source is added",
                    modifier = Modifier.weight(1f),
                    onClick = { viewModel.currentScreen = AkiScreen.valueOf(category.id) }
                )
            }
        }
    }
}

/**
 * The counts are the current sizes of the three lists, for example "120 channels · 40 movies · 8
 * series". Each button writes currentScreen directly.
 */
@Composable
internal fun AndroidTVHomeHero(viewModel: AkiViewModel) {
    // The 32dp horizontal padding comes before clip, so the rounded card sits 32dp in from both
    // edges. This differs from the welcome panel, which gets its margin from the list's
    // contentPadding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .clip(RoundedCornerShape(20.dp))
            .background(Brush.horizontalGradient(listOf(Color(0xFF102A45), Color(0xFF070E1B))))
            .padding(28.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text("Welcome back", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(
            "${viewModel.channels.size} channels · ${viewModel.movies.size} movies · ${viewModel.series.size} series",
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 13.sp
        )
        Spacer(Modifier.height(6.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            AkiTVActionButton("Live TV", { viewModel.currentScreen = AkiScreen.Live }, Modifier.akiTVBrowseFocus("home:live"), icon = Icons.Default.LiveTv)
            AkiTVActionButton("Movies", { viewModel.currentScreen = AkiScreen.Movies }, Modifier.akiTVBrowseFocus("home:movies"), icon = Icons.Default.Movie)
            AkiTVActionButton("Series", { viewModel.currentScreen = AkiScreen.Series }, Modifier.akiTVBrowseFocus("home:series"), icon = Icons.Default.VideoLibrary)
        }
    }
}

/**
 * Each card is 220dp wide at 16:9, which makes it about 124dp tall, and is keyed by item.id. Lazy
 * list keys must be unique, so a duplicate id in items throws.
 */
@Composable
internal fun AndroidTVContinueWatchingSection(viewModel: AkiViewModel, items: List<AndroidTVContinueItem>) {
    // Read from the composition local once here, so every card's long press goes to the same
    // handler with a kind string ("channel", "movie" or "series") and that item's id.
    val cardActions = LocalAkiTVCardActions.current
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Continue Watching", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 32.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(items, key = { it.id }) { item ->
                AkiTVFocusWrapper(
                    modifier = Modifier.width(220.dp).aspectRatio(16f / 9f).akiTVBrowseFocus("continue:${item.id}"),
                    onClick = {
                        when (val kind = item.kind) {
                            is AndroidTVContinueKind.ChannelItem -> {
                                // The channel is selected before currentScreen changes, so it is
                                // already chosen when LivePlayer is set. Only this branch sets the
                                // screen here; the movie and series branches make a single view
                                // model call each.
                                viewModel.selectChannel(kind.channel)
                                viewModel.currentScreen = AkiScreen.LivePlayer
                            }
                            is AndroidTVContinueKind.MovieItem -> viewModel.selectMovie(kind.movie)
                            is AndroidTVContinueKind.SeriesItem -> viewModel.resumeEpisodeHistory(kind.series, kind.history)
                        }
                    },
                    onLongClick = {
                        when (val kind = item.kind) {
                            is AndroidTVContinueKind.ChannelItem -> cardActions("channel", kind.channel.id)
                            is AndroidTVContinueKind.MovieItem -> cardActions("movie", kind.movie.id)
                            is AndroidTVContinueKind.SeriesItem -> cardActions("series", kind.series.id)
                        }
                    }
                ) { _ ->
                    Box(modifier = Modifier.fillMaxSize().clip(RoundedCornerShape(12.dp)).background(AkiTVFocusStyle.surface)) {
                        // With no poster URL, the plain surface color shows behind the caption.
                        if (item.posterURL != null) {
                            AsyncImage(model = item.posterURL, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        }
                        // The caption strip sits on a gradient from transparent to 85% black, so
                        // the white title stays readable over any poster.
                        Column(
                            modifier = Modifier
                                .align(Alignment.BottomStart)
                                .fillMaxWidth()
                                .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                                .padding(10.dp)
                        ) {
                            Text(item.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            // progress is treated as the filled fraction of the 3dp track. For
                            // example, 0.25 on a 220dp card, whose track is 200dp after 10dp
                            // padding on each side, fills 50dp. Zero or negative progress hides
                            // the track entirely.
                            if (item.progress > 0f) {
                                Box(Modifier.padding(top = 6.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.2f))) {
                                    // A fractional fillMaxWidth sizes the cyan bar relative to its
                                    // parent Box, which is the track.
                                    Box(Modifier.fillMaxWidth(item.progress).fillMaxHeight().background(AkiTVFocusStyle.cyan))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Tiles are keyed by category id, and each opens the Live screen filtered to that tile's group.
 */
@Composable
internal fun AndroidTVLiveCategorySection(viewModel: AkiViewModel, categories: List<AndroidTVHomeCategory>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Live TV Categories", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(horizontal = 32.dp))
        LazyRow(contentPadding = PaddingValues(horizontal = 32.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            items(categories, key = { it.id }) { category ->
                AndroidTVCategoryTile(
                    category = category,
                    subtitle = "${viewModel.browseCatalog.live.channelsByCategory[category.groupID]?.size ?: 0} channels",
                    modifier = Modifier.width(180.dp),
                    onClick = {
                        viewModel.selectedGroupID = category.groupID
                        viewModel.currentScreen = AkiScreen.Live
                    }
                )
            }
        }
    }
}

/**
 * Shared by the empty-home and dashboard tiles. It is a 112dp-high focusable card tagged
 * "home-category:" plus the id, scaled to 1.03 and tinted cyan while focused. The caller's
 * modifier comes first, so its weight or width applies alongside the fixed height.
 */
@Composable
private fun AndroidTVCategoryTile(category: AndroidTVHomeCategory, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    AkiTVFocusWrapper(
        modifier = modifier.height(112.dp).akiTVBrowseFocus("home-category:${category.id}"),
        onClick = onClick,
        focusedScale = 1.03f,
        brandedSurface = true
    ) { focused ->
        Column(
            modifier = Modifier.fillMaxSize().padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Icon(category.icon, contentDescription = null, tint = if (focused) AkiTVFocusStyle.cyan else Color.White.copy(alpha = 0.8f), modifier = Modifier.size(22.dp))
            Text(category.title, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Title and subtitle are cut to one line with an ellipsis, so long names keep every
            // tile the same height.
            Text(subtitle, color = Color.White.copy(alpha = 0.55f), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

/**
 * The caller supplies both actions. Apart from its animations, this composable keeps no state of
 * its own.
 */
@Composable
fun CinematicLandingContent(onAddProvider: () -> Unit, onLearnMore: () -> Unit) {
    val configuration = LocalConfiguration.current
    // LocalConfiguration updates on rotation, which recomposes and switches between the two
    // layouts.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    // Children draw in order: the star field, then the radial glow, then the layout on top. The
    // glow's center and radius are given in pixels, not dp, so its position on screen depends on
    // display density.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black),
        contentAlignment = Alignment.TopStart
    ) {
        // Background FX
        StarFieldBackground()
        
        // Abstract Gradient
        Box(
            modifier = Modifier.fillMaxSize().background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFF004A99).copy(alpha = 0.4f), Color.Transparent),
                    center = Offset(500f, 0f),
                    radius = 1000f
                )
            )
        )

        // Both branches wire the same two actions. Landscape only shrinks the text, spacing and
        // font sizes, so changes to the buttons must be made in both branches.
        if (isLandscape) {
            // HORIZONTAL LAYOUT (Logo Left, Text Right)
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 64.dp, vertical = 32.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(48.dp)
            ) {
                // LEFT: Logo
                Box(
                    modifier = Modifier.weight(1.2f),
                    contentAlignment = Alignment.Center
                ) {
                    // In landscape the logo gets weight 1.2 against 1 for the text column, about
                    // 55% of the row width left after 64dp side padding and the 48dp gap. Unlike
                    // HeroSection in portrait, it does not pulse.
                    Image(
                        painter = painterResource(id = R.drawable.ic_splash_logo),
                        contentDescription = "NorroNix Hero",
                        modifier = Modifier.fillMaxWidth().padding(32.dp),
                        contentScale = ContentScale.Fit
                    )
                }

                // RIGHT: Text & Buttons
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The \n forces the same two-line break in both layouts.
                    Text(
                        text = "Your entertainment hub for\nLive TV, Movies and Series.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Start,
                        lineHeight = 16.sp
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Buttons
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The two buttons differ only in isPrimary, which LandingActionButton uses
                        // to pick colors and the border.
                        LandingActionButton(
                            text = "Add Provider",
                            icon = Icons.Default.AddCircle,
                            onClick = onAddProvider,
                            isPrimary = true,
                        )
                        LandingActionButton(
                            text = "Learn How It Works",
                            icon = Icons.Default.Book,
                            onClick = onLearnMore,
                            isPrimary = false,
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))

                    // 8sp here, against 10sp in portrait.
                    Text(
                        text = "Connect your IPTV provider to start streaming.",
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 8.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        } else {
            // VERTICAL LAYOUT
            Column(
                modifier = Modifier.fillMaxSize().padding(horizontal = 24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // HeroSection takes a fixed 280dp height and pulses the logo.
                HeroSection()

                // offset shifts the text block up 20dp after layout without changing the space it
                // takes, so it overlaps the bottom of the hero box instead of reflowing the
                // column.
                Column(
                    modifier = Modifier.fillMaxWidth().offset(y = (-20).dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "Your entertainment hub for\nLive TV, Movies and Series.",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        lineHeight = 18.sp
                    )

                    // Portrait spacing is larger: 32dp and 24dp here, against 16dp and 16dp in
                    // landscape.
                    Spacer(modifier = Modifier.height(32.dp))

                    // Buttons
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LandingActionButton(
                            text = "Add Provider",
                            icon = Icons.Default.AddCircle,
                            onClick = onAddProvider,
                            isPrimary = true,
                        )
                        LandingActionButton(
                            text = "Learn How It Works",
                            icon = Icons.Default.Book,
                            onClick = onLearnMore,
                            isPrimary = false,
                        )
                    }

                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = "Connect your IPTV provider to start streaming.",
                        color = Color.White.copy(alpha = 0.4f),
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }
}

/**
 * Draws a full-width 36dp button whose look comes from two flags, isPrimary and focused.
 */
@Composable
fun LandingActionButton(text: String, icon: ImageVector, onClick: () -> Unit, isPrimary: Boolean) {
    // The wrapper supplies the focused flag, and every color choice below depends on it, so the
    // D-pad focus state is the only thing that changes the look.
    AkiTVFocusWrapper(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { focused ->
        val backgroundColor = if (isPrimary) {
            if (focused) Color.White else Color.Transparent
        } else {
            if (focused) Color.White else Color.Transparent
        }
        
        // Focused buttons always use black content. Unfocused primary uses white on the gradient,
        // and unfocused secondary uses blue on a transparent fill.
        val contentColor = if (focused) Color.Black else if (isPrimary) Color.White else Color(0xFF007AFF)
        
        // Only the unfocused secondary button gets an outline. When focused, the fill alone marks
        // focus.
        val border = if (!focused && !isPrimary) BorderStroke(1.dp, Color(0xFF007AFF)) else null
        
        // Worked cases: unfocused primary gets the blue gradient, white content and no border.
        // Unfocused secondary gets a transparent fill, blue content and a 1dp blue border. Either
        // button when focused gets a white fill, black content and no border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .then(
                    if (isPrimary && !focused) {
                        // Only the unfocused primary button draws the blue gradient. Every other
                        // state falls through to the solid backgroundColor.
                        Modifier.background(Brush.horizontalGradient(colors = listOf(Color(0xFF007AFF), Color(0xFF00C6FF))), RoundedCornerShape(8.dp))
                    } else {
                        Modifier.background(backgroundColor, RoundedCornerShape(8.dp))
                    }
                )
                .then(if (border != null) Modifier.border(border, RoundedCornerShape(8.dp)) else Modifier),
            contentAlignment = Alignment.Center
        ) {
            // The Box's contentAlignment centers the row; Arrangement.Start only orders the 16dp
            // icon, the 8dp gap and then the text.
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                Icon(icon, contentDescription = null, tint = contentColor, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = text,
                    color = contentColor,
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * The pulse runs for as long as this stays in composition.
 */
@Composable
fun HeroSection() {
    val infiniteTransition = rememberInfiniteTransition()
    // Grows from 1 to 1.05 over 4000 ms, then shrinks back, giving an 8000 ms full pulse.
    val scale by infiniteTransition.animateFloat(
        initialValue = 1f,
        targetValue = 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(4000, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        )
    )

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(280.dp),
        contentAlignment = Alignment.Center
    ) {
        // Reading scale inside the graphicsLayer block defers the state read to the layer, so each
        // frame updates the layer without recomposing the Image. Scaling in graphicsLayer leaves
        // the measured size alone, so at 1.05 the logo draws past its bounds instead of pushing
        // its neighbors.
        Image(
            painter = painterResource(id = R.drawable.ic_splash_logo),
            contentDescription = "NorroNix Hero",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp)
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                },
            contentScale = ContentScale.Fit
        )
    }
}

/**
 * Draws 50 small white dots at fixed offsets, each fading in and out on its own timer.
 */
@Composable
fun StarFieldBackground() {
    // remember keeps the same 50 StarData instances across recompositions, so stars keep their
    // position, size and timing while the screen stays up.
    val stars = remember { List(50) { StarData() } }
    
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // rememberInfiniteTransition is called inside forEach. This keeps working because the
        // remembered list never changes size or order, so each call holds the same slot in
        // composition. Each star gets its own transition, so 50 run at once.
        stars.forEach { star ->
            val infinite = rememberInfiniteTransition()
            // With Reverse, alpha runs from initialAlpha to targetAlpha and back, each leg taking
            // star.duration milliseconds.
            val alpha by infinite.animateFloat(
                initialValue = star.initialAlpha,
                targetValue = star.targetAlpha,
                animationSpec = infiniteRepeatable(
                    animation = tween(star.duration, easing = LinearEasing),
                    repeatMode = RepeatMode.Reverse
                )
            )
            
            // The offset is in dp from the top-left corner, as the Box aligns TopStart, and
            // star.size sets the circle's diameter. alpha comes before background, so the fade
            // applies to the white dot.
            Box(
                modifier = Modifier
                    .offset(x = star.x.dp, y = star.y.dp)
                    .size(star.size.dp)
                    .alpha(alpha)
                    .background(Color.White, CircleShape)
            )
        }
    }
}
