/*
 * Exercises Favorites, Search and Home's Continue Watching in the TV activity, in a 960 by 540
 * landscape television configuration, against an IptvProviderStandIn. Each test first empties the
 * shared database; addSource then waits past startup, adds the server as an Xtream source through
 * the view model, and waits until its series are loaded and Home shows "Welcome back". The tests
 * mix clicks and long presses with view model calls on the UI thread, and check results both on
 * screen, by text, and in view model state.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiScreen
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.stubs.IptvProviderStandIn
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Favorites, Search and Home's Continue Watching through the activity, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVFavoritesSearchTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * Started before the activity rule launches the activity, and stopped after each test.
     */
    private val iptv = IptvProviderStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIn() = iptv.stop()

    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /**
     * True when at least one node has exactly this text; the tests use it for presence as well as
     * absence.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun waitFor(text: String) = rule.waitUntil(30_000) { shown(text) }

    private fun waitGone(text: String) = rule.waitUntil(30_000) { !shown(text) }

    /**
     * Long presses open a card's menu, such as Resume, View Details and the remove actions.
     */
    private fun longPress(node: SemanticsNodeInteraction) = node.performTouchInput { longClick() }

    /** A rail tab, found by its icon's description (Home's own buttons share the labels). */
    private fun open(tab: String) {
        rule.onNodeWithContentDescription(tab).performClick()
        rule.waitForIdle()
    }

    /** A chip of the screen (only chips say whether they are selected). */
    private fun chip(label: String) {
        rule.onNode(hasText(label) and SemanticsMatcher.keyIsDefined(SemanticsProperties.Selected)).performClick()
        // waitForIdle lets the filtered list redraw before the caller checks what is shown.
        rule.waitForIdle()
    }

    /** Adds the stand-in as a source and waits for its catalogue and the checks the add sets off. */
    @Before
    fun addSource() {
        rule.waitPastStartup()
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        // Waiting on series as well as the flags makes sure the catalogue is in, since every test
        // looks its items up in the view model's lists.
        rule.settleAdd(vm) { vm.series.isNotEmpty() }
        waitFor("Welcome back")
    }

    @Test
    fun favouritesShowUnderTheirTabAndAllAndLeaveWhenUnfavourited() {
        open("Favorites")
        waitFor("No Favorites Yet")
        // Items are taken from the loaded catalogue so that their ids match the ones the view
        // model stores.
        val channel = vm.channels.first { it.name == "Norro News" }
        val movie = vm.movies.first { it.name == "Glacier" }
        val show = vm.series.first { it.name == "Office Hours" }
        // Favouriting goes through the view model rather than the UI, one call for each kind of
        // item.
        rule.runOnUiThread {
            vm.toggleFavorite(channel.id)
            vm.toggleMovieFavorite(movie.id)
            vm.toggleSeriesFavorite(show.id)
        }
        rule.waitUntil(30_000) { shown("Norro News") && shown("Glacier") && shown("Office Hours") }

        chip("Channels")
        // Each chip shows only its own kind; the booleans follow the order Norro News, Glacier,
        // Office Hours.
        assertEquals(listOf(true, false, false), listOf("Norro News", "Glacier", "Office Hours").map(::shown))
        chip("Movies")
        assertEquals(listOf(false, true, false), listOf("Norro News", "Glacier", "Office Hours").map(::shown))
        chip("Series")
        assertEquals(listOf(false, false, true), listOf("Norro News", "Glacier", "Office Hours").map(::shown))

        // A series leaves through the card menu, a channel through its own heart.
        longPress(rule.onNodeWithContentDescription("Office Hours"))
        waitFor("Remove from Favorites")
        rule.onNodeWithText("Remove from Favorites").performClick()
        waitGone("Office Hours")
        chip("All")
        // The channel's heart is found by a description that includes the channel name.
        rule.onNodeWithContentDescription("Remove Norro News from favorites").performClick()
        waitGone("Norro News")
        // The movie is unfavourited in code; with nothing left the empty state returns, and its
        // button leads back to Home.
        rule.runOnUiThread { vm.toggleMovieFavorite(movie.id) }
        waitFor("No Favorites Yet")
        rule.onNodeWithText("Explore Home").performClick()
        waitFor("Welcome back")
    }

    @Test
    fun searchFindsByPartOfANameAndAProgrammeTitleTheChipsNarrowAndAResultOpens() {
        val coastal = vm.channels.first { it.name == "Coastal Radio TV" }
        // The channel's guide is loaded first so that the search has programme titles to match.
        rule.runOnUiThread { vm.loadEPGForChannel(coastal) }
        rule.waitUntil(30_000) { vm.epgEntries[coastal.id].orEmpty().isNotEmpty() }
        open("Search")
        val field = rule.onNode(hasSetTextAction())
        field.performTextInput("harbour")
        // All: programmes first, then movies (the series row is below the screen's edge).
        rule.waitUntil(30_000) { shown("Harbour Talk") && shown("Silent Harbour") }

        chip("Movies")
        // In these lists Silent Harbour is the movie, Harbour Watch the series and Harbour Talk
        // the programme, and each chip shows only its own.
        assertEquals(listOf(true, false, false), listOf("Silent Harbour", "Harbour Watch", "Harbour Talk").map(::shown))
        chip("Series")
        assertEquals(listOf(false, true, false), listOf("Silent Harbour", "Harbour Watch", "Harbour Talk").map(::shown))
        chip("Programs")
        assertEquals(listOf(false, false, true), listOf("Silent Harbour", "Harbour Watch", "Harbour Talk").map(::shown))
        // The guide is searched from two characters on.
        field.performTextClearance()
        field.performTextInput("h")
        waitFor("No Results Found")

        field.performTextClearance()
        field.performTextInput("harbour")
        waitFor("Harbour Talk")
        // The guide may list the programme more than once; each airs on the one channel.
        rule.onAllNodesWithText("Harbour Talk").onFirst().performClick()
        rule.waitUntil(30_000) { vm.currentScreen == AkiScreen.LivePlayer }
        assertEquals(coastal.id, vm.selectedChannel?.id)
        // The live screen opens on the channel's category.
        assertTrue(vm.browseCatalog.live.channelsByCategory[vm.selectedGroupID].orEmpty().any { it.id == coastal.id })

        // Back to Search by setting the screen directly; the query is still there, so the Series
        // chip still lists Harbour Watch.
        rule.runOnUiThread { vm.currentScreen = AkiScreen.Search }
        chip("Series")
        rule.onNodeWithText("Harbour Watch").performClick()
        rule.waitUntil(30_000) { vm.showingSeriesDetails?.name == "Harbour Watch" }
    }

    @Test
    fun partlyWatchedMovieAndEpisodeShowInContinueWatchingResumeAndRemoveTakesTheMovieAway() {
        val movie = vm.movies.first { it.name == "Northern Lights" }
        val show = vm.series.first { it.name == "Harbour Watch" }
        runBlocking {
            // History is written straight to the repository: 1200 seconds into the movie and 300
            // into an episode.
            vm.repository.addToHistory(movie.id, movie.name, movie.streamURL, positionSeconds = 1_200.0, type = "movie")
            // The episode id is the series id's part before "-series-" followed by "-ep-7001", so
            // a series id such as p1-series-9 would give p1-ep-7001; parentID ties it to its
            // series, whose card Home shows.
            vm.repository.addToHistory("${show.id.substringBefore("-series-")}-ep-7001", "Pilot", "", positionSeconds = 300.0, parentID = show.id, type = "episode")
        }
        waitFor("Continue Watching")
        rule.waitUntil(30_000) { shown("Northern Lights") && shown("Harbour Watch") }

        longPress(rule.onNodeWithText("Northern Lights"))
        waitFor("Resume")
        rule.onNodeWithText("Resume").performClick()
        rule.waitUntil(30_000) { vm.currentScreen == AkiScreen.VODPlayer }
        // 1200 seconds resume as 1200000 ms.
        assertEquals(1_200_000L, vm.vodStartPositionMs)
        // Cancels the player being prepared and returns to Landing so that the card can be pressed
        // again.
        rule.runOnUiThread { vm.cancelVodPreparation(); vm.currentScreen = AkiScreen.Landing }

        longPress(rule.onNodeWithText("Northern Lights"))
        waitFor("View Details")
        rule.onNodeWithText("View Details").performClick()
        rule.waitUntil(30_000) { vm.showingMovieDetails?.id == movie.id }
        rule.runOnUiThread { vm.showingMovieDetails = null }

        longPress(rule.onNodeWithText("Northern Lights"))
        waitFor("Remove from Continue Watching")
        rule.onNodeWithText("Remove from Continue Watching").performClick()
        waitGone("Northern Lights")
        // Once the movie is removed, only the series card is left.
        assertEquals(listOf(show.id), vm.homeContinueItems.map { it.id })

        // The episode's card resumes that episode where it was left.
        rule.onNodeWithText("Harbour Watch").performClick()
        rule.waitUntil(30_000) { vm.currentScreen == AkiScreen.VODPlayer }
        assertEquals("Pilot", vm.selectedEpisode?.title)
        // 300 seconds resume as 300000 ms, on the episode named in history.
        assertEquals(300_000L, vm.vodStartPositionMs)
    }
}
