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

@Composable
fun AkiTVHomeLandingView(viewModel: AkiViewModel) {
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

@Composable
fun CinematicLandingContent(onAddProvider: () -> Unit, onLearnMore: () -> Unit) {
    val configuration = LocalConfiguration.current
    // LocalConfiguration updates on rotation, which recomposes and switches between the two
    // layouts.
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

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
                HeroSection()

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

@Composable
fun LandingActionButton(text: String, icon: ImageVector, onClick: () -> Unit, isPrimary: Boolean) {
    // The wrapper supplies the focused flag, and every color choice below depends on it, so the
    // D-pad focus state is the only thing that changes the look.
    AkiTVFocusWrapper(onClick = onClick, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp)) { focused ->
        val backgroundColor = if (isPrimary) {
            if (focused) Color.White else Color.Transparent
        } else {
            if (focused) Color.White.copy(alpha = 0.1f) else Color.Transparent
        }
        
        // Focused buttons always use black content. Unfocused primary uses white on the gradient,
        // and unfocused secondary uses blue on a transparent fill.
        val contentColor = if (focused) Color.Black else if (isPrimary) Color.White else Color(0xFF007AFF)
        
        // Only the unfocused secondary button gets an outline. When focused, the fill alone marks
        // focus.
        val border = if (!focused && !isPrimary) BorderStroke(1.dp, Color(0xFF007AFF)) else null
        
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

@Composable
fun StarFieldBackground() {
    // remember keeps the same 50 StarData instances across recompositions, so stars keep their
    // position, size and timing while the screen stays up.
    val stars = remember { List(50) { StarData() } }
    
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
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
