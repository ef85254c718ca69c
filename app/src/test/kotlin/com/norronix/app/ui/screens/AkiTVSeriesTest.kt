/*
 * Exercises the TV activity's Series grid and series details under Robolectric against a local
 * IPTV server on 127.0.0.1. JUnit applies the rule before Before methods, so openSeries runs with
 * the activity already open. It adds the server as an Xtream source, waits for series to load, and
 * opens the Series tab. The tests then move through the lazy details list with scrollTo and check
 * episode selection, resume positions and the empty-season notice against AkiViewModel's state.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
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

/** The Series screens through the activity, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVSeriesTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * One server per test instance, started before the activity opens and stopped in stopStandIn.
     */
    private val iptv = IptvProviderStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIn() = iptv.stop()

    /**
     * Each read returns the activity's AkiViewModel from its ViewModelProvider.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /** Adds the stand-in as a source, waits for its catalogue, and opens the rail's Series tab. */
    @Before
    fun openSeries() {
        rule.waitPastStartup()
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        // The condition holds only once the series list has entries, so the Series tab has shows
        // to draw.
        rule.settleAdd(vm) { vm.series.isNotEmpty() }
        rule.onNodeWithContentDescription("Series").performClick()
        // Harbour Watch's tile showing marks the grid as ready for every test.
        rule.waitUntilShown("Harbour Watch")
    }

    /** The details list scrolled until a row with this text is laid out. */
    private fun scrollTo(text: String) =
        rule.onAllNodes(hasScrollToNodeAction()).onFirst().performScrollToNode(hasText(text))

    @Test
    fun seriesListsTheStandInsShowsAndADetailsSeasonChipShowsItsEpisodesWhichPlay() {
        // Office Hours is checked as a second show on the grid; the setup only waited for Harbour
        // Watch.
        assertTrue(rule.onAllNodesWithText("Office Hours").fetchSemanticsNodes().isNotEmpty())
        rule.onNodeWithContentDescription("Harbour Watch").performClick()
        // The season count in the details header shows that both of Harbour Watch's seasons
        // loaded.
        rule.waitUntilShown("2 Seasons")
        // The details list is lazy, so rows below the fold exist in the tree only after they are
        // scrolled to. Reaching Low Tide brings the first season's episodes in.
        scrollTo("Low Tide")
        rule.onNodeWithText("Pilot").assertExists()
        // "2 available" is the episode count for the selected first season, Pilot and Low Tide.
        rule.onNodeWithText("2 available").assertExists()

        scrollTo("Season 2")
        // Clicking the chip swaps the episode list to Season 2.
        rule.onNodeWithText("Season 2").performClick()
        scrollTo("New Captain")
        // Pilot being gone shows that Season 2's episodes replaced Season 1's rather than being
        // added to them.
        assertTrue(rule.onAllNodesWithText("Pilot").fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("New Captain").performClick()
        // The episode is set asynchronously, so the test waits for it; a VOD preparation must
        // exist by then.
        rule.waitUntil(30_000) { vm.selectedEpisode?.title == "New Captain" }
        assertTrue(vm.vodPreparation != null)
    }

    @Test
    fun resumePlaysTheHistorysEpisodeAtItsPositionAndAShowWithoutEpisodesSaysSo() {
        rule.onNodeWithContentDescription("Deep Water").performClick()
        // Deep Water has no episodes, so its details show the empty-season notice instead of a
        // list.
        rule.waitUntilShown("No episodes found for this season.")
        rule.onNodeWithContentDescription("Back").performClick()

        rule.onNodeWithContentDescription("Harbour Watch").performClick()
        rule.waitUntilShown("2 Seasons")
        // Details of Harbour Watch must be showing; !! fails the test otherwise.
        val show = vm.showingSeriesDetails!!
        // The second episode of the first season: seasons and episodes are zero-based lists.
        val lowTide = show.seasons[0].episodes[1]
        // A history row is written straight to the repository with a position of 90.0 and the
        // show's id. runBlocking keeps the test thread waiting until the write returns.
        runBlocking { vm.repository.addToHistory(lowTide.id, lowTide.title, lowTide.streamURL, null, 90.0, show.id, "episode") }
        // The open details react to the new history row by offering RESTART alongside RESUME.
        rule.waitUntilShown("RESTART")
        // Exactly one RESUME button, so the click below cannot be ambiguous.
        assertEquals(1, rule.onAllNodesWithText("RESUME").fetchSemanticsNodes().size)
        rule.onNodeWithText("RESUME").performClick()
        rule.waitUntil(30_000) { vm.selectedEpisode?.id == lowTide.id }
        // The stored 90.0 arrives as a start of 90_000 ms, that is, seconds multiplied by 1000.
        assertEquals(90_000L, vm.vodStartPositionMs)
    }
}
