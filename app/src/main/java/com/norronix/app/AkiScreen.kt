/*
 * Lists every screen the app can route to, each with the title and icon shown for it. The main
 * activity switches on these values to pick its content and uses the title as the heading of the
 * loading skeleton. The constant's name is the key for each screen's saved browse state.
 */
package com.norronix.app

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Tv
import androidx.compose.ui.graphics.vector.ImageVector

enum class AkiScreen(val title: String, val icon: ImageVector) {
    Landing("Home", Icons.Default.Home),
    Live("Live TV", Icons.Default.Tv),
    Movies("Movies", Icons.Default.PlayArrow),
    Series("Series", Icons.Default.List),
    Search("Search", Icons.Default.Search),
    Favorites("Favorites", Icons.Default.Favorite),
    Account("Account", Icons.Default.Person),
    /**
     * The two player entries are drawn full screen on black, without AkiTVNavigation around them,
     * unlike the browse screens.
     */
    VODPlayer("Player", Icons.Default.PlayArrow),
    LivePlayer("Live Player", Icons.Default.Tv),
    Settings("Settings", Icons.Default.Settings),
    Sources("Sources", Icons.Default.Dns)
}
