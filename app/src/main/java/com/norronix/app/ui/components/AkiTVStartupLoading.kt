/*
 * Shows a full-screen startup screen while the view model restores saved library data, with one
 * coloured block and label per restore stage. On entering composition it plays the startup sound
 * and keeps the screen awake until the screen leaves. One shared infinite animation drives a
 * highlight sweep over each block not yet active. Readiness is read from view model flags during
 * composition, so the blocks and headline change as those flags change.
 */
package com.norronix.app.ui.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norronix.app.AkiViewModel
import com.norronix.app.R
import com.norronix.app.playback.AkiStartupSound

@Composable fun AkiTVStartupLoading(viewModel: AkiViewModel) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val view = androidx.compose.ui.platform.LocalView.current
    // Keyed on Unit, so this runs when the screen enters composition and not on each
    // recomposition.
    androidx.compose.runtime.LaunchedEffect(Unit) { AkiStartupSound.playOnce(context) }
    androidx.compose.runtime.DisposableEffect(view) {
        // Saves the view's previous keepScreenOn value so onDispose restores it instead of forcing
        // it off; keyed on view so a new view gets its own save and restore.
        val previous = view.keepScreenOn; view.keepScreenOn = true
        onDispose { view.keepScreenOn = previous }
    }
    val transition = rememberInfiniteTransition(label = "startup")
    // Progress climbs linearly from 0 to 1 every 1200 ms and jumps back to 0; all six blocks read
    // this one value.
    val progress by transition.animateFloat(0f, 1f, infiniteRepeatable(tween(1200, easing = LinearEasing), RepeatMode.Restart), label = "loading blocks")
    // Pairs with colors by index, so both lists must keep the same length, or colors[index]
    // throws.
    val pieces = listOf("Sources" to viewModel.providersRestored, "Live TV" to viewModel.channelsRestored, "Movies" to viewModel.moviesRestored, "Series" to viewModel.seriesRestored, "Categories" to viewModel.groupsRestored, "Home" to viewModel.homePrepared)
    val colors = listOf(Color(0xFF53D6E7), Color(0xFFFF817B), Color(0xFFFFC761), Color(0xFFB49AFF), Color(0xFF6CDEAA), Color(0xFFFF91CD))
    Box(modifier = Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF102A45), Color(0xFF030711)))).semantics { contentDescription = "Preparing NorroNix library" }, contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 550.dp).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(18.dp)) {
            Image(painter = painterResource(R.drawable.library_splash_logo), contentDescription = "NorroNix", modifier = Modifier.width(180.dp).height(46.dp))
            // The headline only changes between these two strings; it does not name the stage in
            // progress.
            Text(if (viewModel.isLoading) "Preparing your library" else "Getting your library ready", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                pieces.forEachIndexed { index, (label, ready) ->
                    val color = colors[index]; val active = ready && !viewModel.isLoading
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Box(Modifier.fillMaxWidth().height(22.dp).clip(RoundedCornerShape(6.dp)).background(color.copy(alpha = if (active) 0.9f else 0.3f)).drawWithContent {
                            drawContent()
                            // Sweep a highlight across blocks that are not ready yet, staggered by index.
                            if (!active) {
                                // The phase (progress plus 0.14 per index, wrapped to [0,1)) maps
                                // the highlight centre from -0.5 to 1.5 widths, so it enters from
                                // the left and leaves on the right. For example, index 2 at
                                // progress 0.5 gives phase 0.78, then 1.56 - 0.5 = 1.06 widths,
                                // just past the right edge.
                                val x = ((progress + index * 0.14f) % 1f * 2f - 0.5f) * size.width
                                // The band spans 0.9 widths centred on x; the default clamp tiling
                                // extends its transparent ends, so the rest of the block stays
                                // unchanged.
                                drawRect(Brush.horizontalGradient(listOf(Color.Transparent, color.copy(alpha = 0.65f), Color.White.copy(alpha = 0.8f), color.copy(alpha = 0.65f), Color.Transparent), x - size.width * 0.45f, x + size.width * 0.45f))
                            }
                        })
                        // Two lines let a label wrap inside its equal-width column instead of
                        // being cut off at one line.
                        Text(label, color = Color.White.copy(alpha = 0.8f), fontSize = 9.sp, maxLines = 2)
                    }
                }
            }
            Text("Home opens when your saved library is ready", color = Color.White.copy(alpha = 0.65f), fontSize = 9.sp)
        }
    }
}
