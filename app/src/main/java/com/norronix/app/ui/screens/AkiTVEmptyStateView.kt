/*
 * Draws a full-screen empty-state layout on black: a cyan glow across the top, a hero image, a
 * title and subtitle, and an optional action button. One composable does all the work, and nearly
 * every size, padding and font size branches on isCompact and on whether the current configuration
 * is landscape. The hero image source is chosen in order: URL, then drawable resource, then the
 * bundled splash logo. When a button is shown, it gets a focus requester that is triggered after
 * composition, so the button starts focused.
 */
package com.norronix.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norronix.app.R
import com.norronix.app.ui.components.AkiTVFocusStyle
import com.norronix.app.ui.components.AkiTVFocusWrapper

/**
 * The button appears only when both buttonText and onButtonClick are non-null; passing just one of
 * them shows no button. A non-null buttonWidth fixes the button's width, otherwise only a minimum
 * width applies.
 */
@Composable
fun AkiTVEmptyStateView(
    title: String,
    subtitle: String,
    buttonText: String? = null,
    onButtonClick: (() -> Unit)? = null,
    heroImageRes: Int? = null,
    heroImageUrl: String? = null,
    isCompact: Boolean = false,
    buttonWidth: Dp? = null
) {
    // Reading LocalConfiguration.current makes this composable recompose on configuration changes,
    // so rotating the device re-evaluates isLandscape and every size derived from it.
    val configuration = androidx.compose.ui.platform.LocalConfiguration.current
    val isLandscape = configuration.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE

    // The glow Box is placed before the content Column, so it draws underneath. Its gradient
    // center (500, 0) and radius (600 or 800) are in pixels, not dp, so where the glow lands
    // depends on screen density and width.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
    ) {
        // 1. Ambient glow at the top
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .height(if (isCompact) 150.dp else if (isLandscape) 250.dp else 400.dp)
                .background(
                    brush = androidx.compose.ui.graphics.Brush.radialGradient(
                        colors = listOf(
                            Color(0xFF00E0FF).copy(alpha = if (isCompact) 0.1f else 0.15f),
                            Color.Transparent
                        ),
                        center = androidx.compose.ui.geometry.Offset(500f, 0f),
                        radius = if (isCompact) 600f else 800f
                    )
                )
        )

        // 2. Scrollable, centered content column
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(
                    horizontal = if (isLandscape) 56.dp else 40.dp, 
                    vertical = if (isCompact) 16.dp else 32.dp
                )
                .verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            
            // Hero height comes from four cases: compact landscape 120dp, compact portrait 200dp,
            // full landscape 220dp, full portrait 400dp. The title Column below is offset upward
            // by -40dp in portrait or -10dp in landscape, and not at all when compact, so the text
            // overlaps the bottom of this box.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(if (isCompact) (if (isLandscape) 120.dp else 200.dp) else (if (isLandscape) 220.dp else 400.dp)),
                contentAlignment = Alignment.Center
            ) {
                // When both heroImageUrl and heroImageRes are given, the URL wins and the resource
                // is ignored.
                if (heroImageUrl != null) {
                    // Coil loads the URL asynchronously. ContentScale.Fit keeps the image's aspect
                    // ratio inside the box.
                    AsyncImage(
                        model = heroImageUrl,
                        contentDescription = "NorroNix Hero",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit
                    )
                } else if (heroImageRes != null) {
                    // A null contentDescription marks this image as decorative, so accessibility
                    // services skip it.
                    Image(
                        painter = painterResource(id = heroImageRes),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize().padding( if (isLandscape) 10.dp else 20.dp),
                        contentScale = ContentScale.Fit
                    )
                } else {
                    // isCompact is checked before isLandscape. A compact landscape layout
                    // therefore gets 12dp padding, not 20dp.
                    Image(
                        painter = painterResource(R.drawable.ic_splash_logo),
                        contentDescription = "NorroNix logo",
                        modifier = Modifier.fillMaxSize().padding(if (isCompact) 12.dp else if (isLandscape) 20.dp else 36.dp),
                        contentScale = ContentScale.Fit
                    )
                }
            }

            // 3. Title and subtitle, shifted up over the hero image
            Column(
                modifier = Modifier.offset(y = if (isCompact) 0.dp else if (isLandscape) (-10).dp else (-40).dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // In non-compact mode, TextUnit.Unspecified lets the chosen typography style
                // supply the size. In compact mode, 18sp overrides the size of headlineSmall.
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = if (isCompact) 18.sp else androidx.compose.ui.unit.TextUnit.Unspecified,
                    fontWeight = FontWeight.Bold,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = if (isCompact || isLandscape) MaterialTheme.typography.headlineSmall else MaterialTheme.typography.headlineMedium
                )

                // The title-to-subtitle gap depends only on orientation, not on isCompact.
                Spacer(modifier = Modifier.height(if(isLandscape) 4.dp else 8.dp))

                // The subtitle is white at 60% alpha so it reads as secondary to the title.
                // Compact mode forces 12sp over bodyMedium.
                Text(
                    text = subtitle,
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = if (isCompact) 12.sp else androidx.compose.ui.unit.TextUnit.Unspecified,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    style = if (isCompact || isLandscape) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodyLarge
                )
            }

            // The requester and the effect sit inside this condition. When the button disappears,
            // both leave composition, and when it reappears the effect runs again.
            if (buttonText != null && onButtonClick != null) {
                // Request focus on the button automatically
                val buttonFocus = remember { androidx.compose.ui.focus.FocusRequester() }
                // The effect runs after the composition that attaches buttonFocus to the button, so the
                // request has a target. Keying on buttonText requests focus again whenever the
                // label changes.
                androidx.compose.runtime.LaunchedEffect(buttonText) { buttonFocus.requestFocus() }
                // The gap above the button is 20dp when compact, otherwise 24dp in landscape or
                // 48dp in portrait.
                Spacer(modifier = Modifier.height(if (isCompact) 20.dp else if (isLandscape) 24.dp else 48.dp))
                // enabled is hard-coded to true, so once the button is shown it is always
                // clickable.
                AkiTVFocusWrapper(
                    onClick = onButtonClick,
                    shape = RoundedCornerShape(12.dp),
                    enabled = true,
                    modifier = (if (buttonWidth != null) {
                        // Both width branches end with focusRequester(buttonFocus), so the
                        // LaunchedEffect above always finds the requester attached whichever
                        // sizing is used.
                        Modifier.width(buttonWidth).focusRequester(buttonFocus)
                    } else {
                        // Without buttonWidth, the button is at least 160dp wide when compact or
                        // 200dp otherwise, and can grow with its content.
                        Modifier.widthIn(min = if (isCompact) 160.dp else 200.dp).focusRequester(buttonFocus)
                    })
                ) { isFocused ->
                    Box(
                         modifier = Modifier
                             .height(if (isCompact) 44.dp else 54.dp)
                             .fillMaxWidth()
                             .background(
                                 if (isFocused) AkiTVFocusStyle.focusedSurface else AkiTVFocusStyle.surface,
                                 RoundedCornerShape(12.dp)
                             ),
                         contentAlignment = Alignment.Center
                     ) {
                         // The label stays white in both states. Focus is shown only through the
                         // background switching between AkiTVFocusStyle.surface and
                         // focusedSurface.
                         Text(
                             text = buttonText,
                             color = Color.White,
                             fontSize = if (isCompact) 14.sp else 16.sp,
                             fontWeight = FontWeight.Bold
                         )
                     }
                }
            }
        }
    }
}
