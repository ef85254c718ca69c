package com.norronix.app.ui.screens

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.app.watchlist.WatchlistStore
import com.norronix.stubs.AppServerStandIn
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

/** The watchlist through the activity, against the IPTV stand-in and the app server stand-in (licence refused) on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVWatchlistTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    private val iptv = IptvProviderStandIn().start()
    private val appServer = AppServerStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    /**
     * A getter, so every use asks the current rule.activity; after recreate() it reaches the new
     * activity's provider.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /** The store is a process-wide singleton too: emptied through its own remove; then one source is added. */
    @Before
    fun emptyWatchlistAndAddSource() {
        val store = WatchlistStore.get(rule.activity)
        // refresh loads what is stored before entries.value is read once, so the removals inside
        // forEach do not change the list being walked; runBlocking holds @Before until every
        // remove has returned.
        runBlocking { store.refresh(); store.entries.value.forEach { store.remove(it.id) } }
        rule.waitPastStartup()
        // The completion lambda is left empty because settleAdd below does the waiting, until
        // vm.movies holds the source's titles.
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        rule.settleAdd(vm) { vm.movies.isNotEmpty() }
    }

    @After
    fun stopStandIns() {
        iptv.stop()
        appServer.stop()
    }

    /**
     * The set-text action narrows hasText to the editable field, so the same words elsewhere on
     * screen are not matched.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    /** The list opens from its button on Favorites. */
    private fun openWatchlist() {
        rule.onNodeWithContentDescription("Favorites").performClick()
        rule.waitUntilShown("Watchlist")
        rule.onNodeWithText("Watchlist").performClick()
        rule.waitUntilShown("Sync watchlist")
    }

    /** Opens the movie's details from the Movies tab, adds it through the editor (with the language if one is given), goes back. */
    private fun addFromDetails(name: String, language: String) {
        rule.onNodeWithContentDescription("Movies").performClick()
        rule.waitUntilShown(name)
        rule.onNodeWithContentDescription(name).performClick()
        rule.onNodeWithText("Add to Watchlist").performClick()
        if (language.isNotEmpty()) field("Preferred language").performTextInput(language)
        rule.onNodeWithText("Save").performClick()
        rule.waitUntilShown("Remove from Watchlist")
        // Back is pressed through the dispatcher on the UI thread. The wait for
        // showingMovieDetails to turn null keeps the next helper from acting on the still-open
        // details.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitUntil(10_000) { vm.showingMovieDetails == null }
    }

    private fun findTitle(title: String, year: String, kind: String) {
        rule.onNodeWithText("Find a title to add").performClick()
        rule.waitUntilShown("Find matches")
        field("Title").performTextInput(title)
        if (year.isNotEmpty()) field("Year (optional)").performTextInput(year)
        // The chip, not the navigation's item of the same name behind the dialog.
        rule.onAllNodesWithText(kind).onLast().performClick()
        rule.onNodeWithText("Find matches").performClick()
    }

    /**
     * Collects matches without asserting, so absent text gives false instead of failing the test.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun addFromDetailsAndFindASeriesBothStayAfterTheActivityStartsAgainEditSetsALanguageAndDetailsRemove() {
        addFromDetails("Northern Lights", "Norwegian")
        openWatchlist()
        findTitle("harbour", "", "Series")
        // The search for harbour restricted to Series lists the series Harbour Watch, and the
        // movie Silent Harbour stays out.
        rule.waitUntilShown("Harbour Watch · 2018 · Series")
        assertTrue(!shown("Silent Harbour · 2022 · Movie"))
        rule.onNodeWithText("Choose this title").performClick()
        rule.onNodeWithText("Save").performClick()
        rule.waitUntilShown("Already in Watchlist")
        // The resolver's Cancel lies below the screen's foot here: pressed through its click action (the remote's OK), not a touch.
        rule.onNodeWithText("Cancel").performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntilShown("Sync watchlist")
        assertTrue(shown("Harbour Watch") && shown("Northern Lights"))

        // recreate() rebuilds the activity, so both titles found afterwards come from what the
        // store kept, not from the old screen.
        rule.activityRule.scenario.recreate()
        openWatchlist()
        rule.waitUntilShown("Northern Lights")
        assertTrue(shown("Harbour Watch") && shown("Preferred audio: Norwegian"))
        // Sorting makes the comparison ignore the order the store keeps its entries in.
        assertEquals(listOf("Harbour Watch", "Northern Lights"), WatchlistStore.get(rule.activity).entries.value.map { it.title }.sorted())

        // Edit sets a language (on the newest, Harbour Watch, listed first).
        rule.onAllNodesWithText("Edit")[0].performClick()
        rule.waitUntilShown("Language preference")
        field("Preferred language").performTextInput("Danish")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntilShown("Preferred audio: Danish")

        // The details' button removes its movie.
        rule.onNodeWithText("Close").performClick()
        rule.onNodeWithContentDescription("Movies").performClick()
        rule.waitUntilShown("Northern Lights")
        rule.onNodeWithContentDescription("Northern Lights").performClick()
        rule.onNodeWithText("Remove from Watchlist").performClick()
        rule.waitUntilShown("Add to Watchlist")
        // The store itself now holds only Harbour Watch, so the details' button removed the entry
        // and not only its row.
        assertEquals(listOf("Harbour Watch"), WatchlistStore.get(rule.activity).entries.value.map { it.title })
    }

    @Test
    fun aYearBefore1800IsRefusedByTheDialog() {
        openWatchlist()
        findTitle("Glacier", "1700", "All")
        // 1700 lies below the stated range, so the dialog answers with this message and no match
        // list is offered.
        rule.waitUntilShown("Enter a year between 1800 and 2199, or leave it blank.")
        assertTrue(!shown("Choose this title"))
    }

    @Test
    fun removeTakesOneAwaySyncShowsTheLicenceGateAndOpenFindsTheTitleOrSaysItIsMissing() {
        addFromDetails("Glacier", "")
        addFromDetails("The Long Road", "")
        openWatchlist()
        rule.waitUntilShown("The Long Road")
        rule.onAllNodesWithText("Remove")[0].performClick()
        // The newest comes first: The Long Road goes, Glacier stays.
        rule.waitUntil(30_000) { WatchlistStore.get(rule.activity).entries.value.map { it.title } == listOf("Glacier") }
        assertTrue(!shown("The Long Road"))
        rule.onNodeWithText("Sync watchlist").performClick()
        rule.waitUntilShown("Cloud watchlist sync requires an active linked NorroNix Pro license. Your titles remain saved locally.")
        assertEquals(1, WatchlistStore.get(rule.activity).entries.value.size)

        // Open finds the title in the library and opens its details.
        rule.onNodeWithText("Open").performClick()
        rule.waitUntil(10_000) { vm.showingMovieDetails?.name == "Glacier" }

        // With its source gone the title is not in the library: Open tells so, and the title stays listed.
        rule.runOnUiThread { vm.deleteProvider(vm.providers.value.single()); vm.showingMovieDetails = null }
        rule.waitUntil(30_000) { vm.movies.isEmpty() }
        openWatchlist()
        rule.onNodeWithText("Open").performClick()
        rule.waitUntilShown("This title was not found in your current catalog. It remains saved in your watchlist.")
        assertTrue(shown("Glacier"))
    }
}
