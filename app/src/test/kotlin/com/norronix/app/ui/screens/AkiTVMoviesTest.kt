/*
 * Exercises the TV activity's Movies tab and movie details under Robolectric against a local IPTV
 * server on 127.0.0.1. Each test empties the database, adds the server as a source of a given
 * kind, waits for the movie list, and opens the tab. Results are read from the screen as a reading
 * order of the known titles, computed from node positions, and from AkiViewModel's state. The same
 * per-instance server is started before the rule launches the activity and is stopped after each
 * test.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.stubs.IptvProviderStandIn
import kotlin.concurrent.thread
import kotlin.math.abs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Movies tab and a movie's details through the activity, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVMoviesTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * One server per test instance; stopStandIn stops it after each test.
     */
    private val iptv = IptvProviderStandIn().start()
    /**
     * Every movie title the server offers. shownOrder only considers these, so a title missing
     * from this list is never counted.
     */
    private val titles = listOf("Glacier", "Northern Lights", "Silent Harbour", "The Long Road")

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIn() = iptv.stop()

    /**
     * Each read returns the activity's own AkiViewModel through its ViewModelProvider.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /** Adds the stand-in as a source of the given kind and opens the Movies tab. */
    private fun openMovies(kind: String, url: String, username: String, password: String?) {
        rule.waitPastStartup()
        // The password is nullable because a Stalker source passes the MAC as the username and no
        // password.
        rule.runOnUiThread { vm.addProvider("Fjord TV", kind, url, username, password) {} }
        // Waits until movies are loaded before the rail's Movies button is clicked.
        rule.settleAdd(vm) { vm.movies.isNotEmpty() }
        rule.onNodeWithContentDescription("Movies").performClick()
        // "All Movies" is the tab's default category, so its appearance marks the tab as open.
        rule.waitUntilShown("All Movies")
    }

    /** The titles on screen, in reading order (rows top to bottom, each left to right). */
    private fun shownOrder() = titles.filter { rule.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty() }
        .sortedWith(compareBy({ position(it).y.toInt() / 20 }, { position(it).x }))

    /**
     * Returns the top-left corner, in root coordinates, of the first node whose text equals the
     * title. shownOrder divides y by 20 so that tiles whose tops differ by a few pixels count as
     * one row. For example, tops at 100 and 115 both give row 5 and are then ordered by x, while a
     * top at 120 gives row 6.
     */
    private fun position(title: String) = rule.onAllNodesWithText(title).fetchSemanticsNodes().first().positionInRoot

    @Test
    fun gridShowsSortsFiltersAndListsTheMovies() {
        openMovies("xtream", iptv.xtreamUrl, iptv.username, iptv.password)
        rule.waitUntilShown("Glacier")
        // Compared as sets, because only the presence of all four titles is checked before any
        // sort is chosen.
        assertEquals(titles.toSet(), shownOrder().toSet())

        rule.onNodeWithText("Title").performClick()
        rule.waitForIdle()
        // Sorting by Title gives alphabetical order, which is the order of the titles list.
        assertEquals(titles, shownOrder())
        rule.onNodeWithText("Rating").performClick()
        rule.waitForIdle()
        // This order comes from the server's ratings for the four movies.
        assertEquals(listOf("Glacier", "Silent Harbour", "Northern Lights", "The Long Road"), shownOrder())

        rule.onNodeWithText("Drama").performClick()
        rule.waitForIdle()
        // The Drama chip leaves Silent Harbour as the only movie shown.
        assertEquals(listOf("Silent Harbour"), shownOrder())
        // Going back to All Movies first means the source filter is tested over the whole
        // catalogue.
        rule.onNodeWithText("All Movies").performClick()
        // The source filter keeps the movies whose ids its provider's id begins.
        rule.onNodeWithText("Source: All").performClick()
        rule.onNodeWithText("Fjord TV").performClick()
        rule.waitForIdle()
        // All four movies belong to the single source, so picking it keeps all of them.
        assertEquals(4, shownOrder().size)

        // The list layout: the same titles, each row with its rating under the name.
        rule.onNodeWithText("List").performClick()
        rule.waitForIdle()
        // The list layout keeps the rating order chosen earlier.
        assertEquals(listOf("Glacier", "Silent Harbour", "Northern Lights", "The Long Road"), shownOrder())
        // Matched as a substring, so the node may carry more text than the star and the number.
        rule.onNodeWithText("★ 8.1", substring = true).assertExists()
    }

    @Test
    fun detailsShowPlotYearAndCastTheStarTogglesAndPlayPrepares() {
        // A Stalker portal lists each movie's year and actors.
        openMovies("stalker", iptv.stalkerPortalUrl, iptv.mac, null)
        // Stalker movies arrive on a different path from Xtream ones, so the grid is waited on
        // again here.
        rule.waitUntilShown("Northern Lights")
        rule.onNodeWithContentDescription("Northern Lights").performClick()
        rule.waitUntilShown("A pilot races a storm across the Arctic.")
        rule.waitUntilShown("2021")
        rule.onNodeWithText("Ada Berg").assertExists()
        rule.onNodeWithText("Jon Lie").assertExists()
        // The details' movie id is captured here for the favourites checks; !! fails the test if
        // no details are showing.
        val id = vm.showingMovieDetails!!.id

        // The star is the round button right of PLAY.
        val play = rule.onNode(hasClickAction() and hasText("PLAY")).fetchSemanticsNode().boundsInRoot
        // The star has no text, so it is found by geometry: the first clickable node whose left
        // edge is at or right of PLAY's right edge and whose vertical centre is within 4 px of
        // PLAY's.
        val star = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .first { it.boundsInRoot.left >= play.right && abs(it.boundsInRoot.center.y - play.center.y) < 4f }.id
        // A matcher on that semantics id pins the same node for both clicks.
        val starButton = rule.onNode(SemanticsMatcher("star") { it.id == star })
        starButton.performClick()
        // The first click adds the movie to the favourites flow and the second removes it; each
        // change is awaited because it lands asynchronously.
        rule.waitUntil(10_000) { id in vm.favoriteMovieIDs.value }
        starButton.performClick()
        rule.waitUntil(10_000) { id !in vm.favoriteMovieIDs.value }

        rule.onNodeWithText("PLAY").performClick()
        // PLAY sets a VOD preparation record, which carries the movie's title.
        rule.waitUntil(10_000) { vm.vodPreparation != null }
        assertTrue(vm.vodPreparation!!.title == "Northern Lights")
    }
}
