/*
 * Builds a TV screen layout with a fixed 76 dp rail of tab buttons on the left and the caller's
 * content filling the rest of the row. Clicking a button only reports the tab through
 * onTabSelected. The button shows as selected only once the caller passes that tab back as
 * selectedTab. Each time selectedTab changes, focus is moved onto the selected button, but only if
 * nothing in the layout holds focus. The selected button's FocusRequester is also handed down to
 * the content through LocalAkiTVNavigationFocus.
 */
package com.norronix.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norronix.app.AkiScreen

/**
 * Content composed outside AkiTVNavigation reads FocusRequester.Default here, because no provider
 * supplies a real requester there.
 */
val LocalAkiTVNavigationFocus = compositionLocalOf { FocusRequester.Default }

@Composable
fun AkiTVNavigation(
    selectedTab: AkiScreen,
    onTabSelected: (AkiScreen) -> Unit,
    content: @Composable () -> Unit
) {
    // The list order is the rail's top-to-bottom order. A selectedTab missing from this list
    // leaves selectedTabFocus attached to no button.
    val tabs = listOf(
        AkiScreen.Landing,
        AkiScreen.Live,
        AkiScreen.Movies,
        AkiScreen.Series,
        AkiScreen.Favorites,
        AkiScreen.Search,
        AkiScreen.Sources,
        AkiScreen.Settings,
        AkiScreen.Account
    )
    // One requester is kept across recompositions. The button it is attached to changes with
    // selectedTab, so it always points at the current selection.
    val selectedTabFocus = remember { FocusRequester() }
    // True while any node inside the Row has focus, whether in the rail or in the content. It is
    // written by the onFocusChanged on the Row below.
    var contentFocused by remember { mutableStateOf(false) }

    // Keyed on selectedTab, so a new selection cancels the pending run and starts again. The frame
    // waits give the recomposed rail time to attach selectedTabFocus to the newly selected button
    // before it is asked for focus.
    LaunchedEffect(selectedTab) {
        // Let two frames pass before moving focus to the selected tab.
        withFrameNanos {}
        withFrameNanos {}
        // Example: on first display nothing is focused, so the selected button takes focus. After
        // the user clicks a rail button, that button already holds focus, so this flag is true and
        // focus is left where it is.
        if (!contentFocused) {
            selectedTabFocus.requestFocus()
        }
    }

    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .onFocusChanged { contentFocused = it.hasFocus }
            .focusGroup(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Column(
            modifier = Modifier
                .width(76.dp)
                .fillMaxHeight()
                .background(Color.Black.copy(alpha = 0.96f))
                .border(1.dp, Color.White.copy(alpha = 0.06f))
                .verticalScroll(rememberScrollState())
                .padding(top = 20.dp, bottom = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(9.dp)
        ) {
            // onClick only calls onTabSelected. The selection highlight and the focus requester
            // move only when the caller recomposes this function with the new selectedTab.
            tabs.forEach { tab ->
                val isSelected = selectedTab == tab
                // Only the selected button gets the shared requester. All other buttons get an
                // empty Modifier.
                val tabFocus = if (isSelected) Modifier.focusRequester(selectedTabFocus) else Modifier
                
                AkiTVFocusWrapper(
                    modifier = Modifier
                        .width(58.dp)
                        .height(44.dp)
                        .then(tabFocus),
                    onClick = { onTabSelected(tab) },
                    shape = RoundedCornerShape(14.dp),
                    focusedBorderColor = AkiTVFocusStyle.cyan,
                    focusedScale = 1.0f,
                    borderWidth = 3.dp
                ) { isFocused ->
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .clip(RoundedCornerShape(14.dp))
                            .background(
                                when {
                                    // Focus is checked before selection, so a focused selected tab
                                    // shows the cyan fill and not the blue one.
                                    isFocused -> AkiTVFocusStyle.cyan.copy(alpha = 0.18f)
                                    isSelected -> Color(0xFF007AFF).copy(alpha = 0.24f)
                                    else -> Color.Transparent
                                }
                            ),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center
                    ) {
                        Icon(
                            imageVector = tab.icon,
                            contentDescription = tab.title,
                            modifier = Modifier.size(17.dp),
                            tint = when {
                                // The icon turns cyan for either state, so selection and focus are
                                // told apart only by the background fill.
                                isSelected || isFocused -> AkiTVFocusStyle.cyan
                                else -> Color.White.copy(alpha = 0.62f)
                            }
                        )
                        Text(
                            text = tab.title,
                            color = when {
                                isSelected || isFocused -> Color.White
                                else -> Color.White.copy(alpha = 0.52f)
                            },
                            fontSize = 10.sp,
                            fontWeight = FontWeight.Bold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
            }
        }

        // weight(1f) gives the content all the width left over after the fixed rail.
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight(),
            contentAlignment = Alignment.TopStart
        ) {
            // Content reads this local to get the requester of the currently selected rail button.
            CompositionLocalProvider(LocalAkiTVNavigationFocus provides selectedTabFocus) {
                content()
            }
        }
    }
}
