package com.norronix.app

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.snapshots.Snapshot
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.data.AkiDatabase
import com.norronix.stubs.IptvProviderStandIn
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.PurchasesConfiguration
import com.revenuecat.purchases.setEntitlementActiveForTest
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The view model's jobs as the screens call them, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
class AkiViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started in the property initializer; JUnit makes a fresh instance for each test method, so
     * each test gets its own server, which tearDown stops.
     */
    private val server = IptvProviderStandIn().start()
    private val models = mutableListOf<AkiViewModel>()

    @Before
    fun setUp() {
        // The database is a process-wide singleton, so each test starts from empty tables.
        kotlin.concurrent.thread { AkiDatabase.getDatabase(app).clearAllTables() }.join()
    }

    @After
    fun tearDown() {
        // Every model created through newModel holds a player session, and each one is released
        // here.
        models.forEach { it.playerSession.release() }
        server.stop()
    }

    private fun newModel() = AkiViewModel(app).also { models += it }

    private fun until(what: String, condition: () -> Boolean) {
        // The deadline is 30 seconds from the first pass. Each pass idles the main looper, tests
        // the condition and then sleeps 20ms, which gives work on other threads time to finish.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            // What Compose's frame clock does in the app: snapshotFlow sees state written outside a snapshot.
            Snapshot.sendApplyNotifications()
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // check throws IllegalStateException with the message, so a timeout fails the test and
            // names what it was waiting for.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /** Adds the stand-in as an Xtream source the way the add sheet does, and waits for its catalogue. */
    private fun addSource(vm: AkiViewModel, password: String = server.password): Boolean {
        // The wait ends on either the success callback or an error message, so a rejected source
        // returns false without waiting for the timeout.
        var added = false
        vm.tryAddProvider { vm.addProvider("Stand-in", "xtream", server.xtreamUrl, server.username, password) { added = true } }
        until("the source check") { added || vm.providerAddError != null }
        return added
    }

    @Test
    fun addedSourceIsDownloadedAndRestoredAtTheNextStart() {
        val vm = newModel()
        assertTrue(addSource(vm))
        assertEquals(listOf("Stand-in"), vm.providers.value.map { it.name })
        assertEquals(5, vm.channels.size)
        assertEquals(listOf("Norro News"), vm.channels.filter { it.id.endsWith("-ch-101") }.map { it.name })
        assertTrue(vm.movies.any { it.name == "Northern Lights" })
        assertTrue(vm.series.isNotEmpty())
        assertTrue(vm.groups.isNotEmpty())
        assertFalse(vm.catalogSetupRequired)

        val channel = vm.channels.first()
        vm.toggleFavorite(channel.id)
        vm.selectChannel(channel)
        until("favourite and history saved") {
            vm.favoriteChannels.map { it.id } == listOf(channel.id) && vm.recentHistory.value.isNotEmpty()
        }

        // A second model on the same database stands for the next start and waits until it is no
        // longer restoring Landing.
        val restarted = newModel()
        until("the startup restore") { !restarted.isRestoringScreen(AkiScreen.Landing) }
        assertTrue(restarted.providersRestored && restarted.channelsRestored && restarted.moviesRestored)
        assertTrue(restarted.seriesRestored && restarted.groupsRestored && restarted.historyRestored && restarted.homePrepared)
        // Channels are compared in full, but movies only by count.
        assertEquals(vm.channels, restarted.channels)
        assertEquals(vm.movies.size, restarted.movies.size)
        assertEquals(listOf(channel.id), restarted.favoriteChannels.map { it.id })
        assertEquals(listOf(channel.id), restarted.recentHistory.value.map { it.channelID })
        // The single channel history entry becomes one continue item with the channel's id.
        assertEquals(listOf(channel.id), restarted.homeContinueItems.map { it.id })
        assertFalse(restarted.isLoading)
    }

    @Test
    fun wrongPasswordGivesTheSheetsError() {
        val vm = newModel()
        // A wrong password must end in the error text, with the verifying flag cleared and nothing
        // saved.
        assertFalse(addSource(vm, password = "wrong"))
        assertEquals("Unable to verify this source. Check the credentials and URL, then retry.", vm.providerAddError)
        assertFalse(vm.isVerifyingProvider)
        assertTrue(vm.providers.value.isEmpty())
    }

    @Test
    fun aSecondSourceNeedsPremium() {
        val vm = newModel()
        // The first source is saved directly through the repository, which skips the check, so
        // only the providers flow needs to catch up.
        runBlocking { vm.repository.saveProvider("First", "xtream", server.xtreamUrl, server.username, server.password) }
        until("the first source") { vm.providers.value.size == 1 }
        var allowed = false
        // With one source and no entitlement, the block is not run and the paywall flag is set
        // instead.
        vm.tryAddProvider { allowed = true }
        assertFalse(allowed)
        assertTrue(vm.showPaywall)

        // Configures the purchases library with a test key and user and marks "pro" as active; the
        // finally block turns it off again for later tests in the process.
        Purchases.configure(PurchasesConfiguration.Builder(app, "test").appUserID("device").build())
        Purchases.setEntitlementActiveForTest("pro", true)
        try {
            vm.checkEntitlement()
            until("the store entitlement") { vm.isPremium }
            vm.tryAddProvider { allowed = true }
            assertTrue(allowed)
        } finally {
            Purchases.setEntitlementActiveForTest("pro", false)
        }
    }

    @Test
    fun deleteRemovesTheSourceAndItsCatalogue() {
        val vm = newModel()
        assertTrue(addSource(vm))
        val provider = vm.providers.value.single()
        // Deleting must clear the catalogue as well as the provider row; hasCompleteCatalog
        // returning false shows that the stored catalogue is gone too.
        vm.deleteProvider(provider)
        until("the source removed") { vm.providers.value.isEmpty() && vm.channels.isEmpty() && vm.movies.isEmpty() }
        assertTrue(vm.series.isEmpty() && vm.groups.isEmpty() && vm.browseCatalog.channelIDs.isEmpty())
        assertFalse(vm.repository.hasCompleteCatalog(provider.id))
    }

    @Test
    fun selectingAChannelPlaysItRecordsHistoryAndItsGuideIsSearchable() {
        val vm = newModel()
        assertTrue(addSource(vm))
        val channel = vm.channels.first { it.name == "Norro News" }
        // Selecting a channel starts playback on the player session and loads that channel's
        // guide, and the test waits for the guide entries.
        vm.selectChannel(channel)
        until("the channel's guide") { vm.epgEntries[channel.id].orEmpty().isNotEmpty() }
        assertEquals(channel.streamURL, vm.playerSession.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(channel.id, vm.recentHistory.value.first().channelID)

        val programme = vm.epgEntries.getValue(channel.id).first()
        // A one-letter query starts no programme search, so isSearchingPrograms is false at once;
        // for the five-letter query, the looper is first run 300ms ahead so that any delayed
        // search start fires.
        vm.performGlobalSearch(programme.title.take(1))
        assertFalse(vm.isSearchingPrograms)
        vm.performGlobalSearch(programme.title.take(5))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        until("the search results") { !vm.isSearchingPrograms }
        assertTrue(vm.searchResultsPrograms.any { it.title == programme.title && it.channelID == channel.id })
    }

    @Test
    fun aMovieWithSavedProgressStartsAtThatPosition() {
        val vm = newModel()
        assertTrue(addSource(vm))
        val movie = vm.movies.first()
        // The saved position of 42.5 seconds is read back by selectMovie, so the start position is
        // 42.5 × 1000 = 42,500 ms.
        runBlocking { vm.repository.addToHistory(movie.id, movie.name, movie.streamURL, positionSeconds = 42.5, type = "movie") }
        vm.selectMovie(movie)
        until("the movie player") { vm.currentScreen == AkiScreen.VODPlayer }
        assertEquals(42_500L, vm.vodStartPositionMs)
        assertEquals(movie.id, vm.selectedMovie?.id)
    }

    @Test
    fun favouritesToggleOnAndOff() {
        val vm = newModel()
        assertTrue(addSource(vm))
        val movie = vm.movies.first()
        vm.toggleMovieFavorite(movie.id)
        until("the favourite movie") { vm.favoriteMovies.map { it.id } == listOf(movie.id) }
        // Toggling a second time must leave both the favourite list and the favourite id set
        // empty.
        vm.toggleMovieFavorite(movie.id)
        until("the favourite removed") { vm.favoriteMovies.isEmpty() && vm.favoriteMovieIDs.value.isEmpty() }
    }
}
