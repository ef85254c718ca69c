package com.norronix.app.ui.screens

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiScreen
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.app.playback.PlaybackState
import com.norronix.stubs.IptvProviderStandIn
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The VOD player through the activity, playing the IPTV stand-in's one-second streams on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVVODPlayerTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * One server per test instance, started before the activity opens and stopped in stopStandIn.
     */
    private val iptv = IptvProviderStandIn().start()

    // The v2 rule runs effects on the main thread as the app does; the first rule's unconfined dispatcher would resume the
    // player's effect on an IO thread after the subtitle lookup, where the player refuses calls.
    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    /**
     * Each read returns the activity's AkiViewModel from its ViewModelProvider.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    @After
    fun stopStandIn() = iptv.stop()

    /**
     * Runs the app's clocks until [done]: Compose's frames and effects (the subtitle lookup's timeout among them) and the
     * looper's clock that the player plays by, each in real-time-sized steps, so a served stream plays through as it would.
     */
    private fun drive(done: () -> Boolean) {
        // A 30-second wall-clock limit on the whole wait.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // Throws IllegalStateException on timeout, and the message carries the player's
            // current state.
            check(System.currentTimeMillis() < end) { "timed out; state ${vm.playerSession.state.value}" }
            // Advances Compose's test clock by one 16 ms frame, which runs frames and due effects.
            rule.mainClock.advanceTimeBy(16)
            // Advances the main looper, which the player runs on, by the same 16 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            // The sleep lets work on other threads advance in real time alongside the two clocks.
            Thread.sleep(16)
        }
    }

    private fun addSource(kind: String, url: String, user: String?, pass: String?) {
        // Startup loading has to end before a source is added.
        drive { !vm.isLoading }
        rule.runOnUiThread { vm.addProvider("Fjord TV", kind, url, user, pass) {} }
        // Waits for verification, loading and the connection check to finish, and for movies to
        // arrive.
        drive { !vm.isVerifyingProvider && !vm.isLoading && !vm.isCheckingConnections && vm.movies.isNotEmpty() }
        // The connection modal is hidden on the UI thread so that it does not cover the screens
        // the tests click.
        rule.runOnUiThread { vm.showConnectionModal = false }
    }

    private fun addXtreamSource() = addSource("xtream", iptv.xtreamUrl, iptv.username, iptv.password)

    /**
     * Unlike the other files' waits, this one matches a substring, so longer texts such as error
     * messages count.
     */
    private fun waitFor(text: String) = drive { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /** Waits until [id] is loaded in the player, playing, with the preparation overlay gone. */
    private fun waitPlaying(id: String) = drive {
        // All three must hold together: the right content loaded, the player playing, and the
        // preparation cleared.
        vm.loadedVodContentID == id && vm.playerSession.isPlaying.value && vm.vodPreparation == null
    }

    @Test
    fun moviePlaysListsSubtitlesChangesSpeedAndResumesWhereItWasLeft() {
        addXtreamSource()
        val movie = vm.movies.first { it.name == "Northern Lights" }
        // Selecting the movie on the UI thread starts playback directly, without opening its
        // details.
        rule.runOnUiThread { vm.selectMovie(movie) }
        waitPlaying(movie.id)
        // A movie with no saved position starts at 0.
        assertEquals(0L, vm.vodStartPositionMs)
        rule.onNodeWithContentDescription("Pause").performClick()
        // The pause reaches the player through the looper, so drive has to run for it to take
        // effect.
        drive { !vm.playerSession.isPlaying.value }
        rule.onNodeWithText("Video on demand").assertExists()

        rule.onNodeWithText("Audio & Subtitles").performClick()
        // The caption list appears once the subtitle lookup has finished.
        waitFor("CAPTION TRACKS")
        rule.onNodeWithText("EN").assertExists()
        rule.onNodeWithText("NO").assertExists()
        rule.onNodeWithContentDescription("Close").performClick()

        // The speed button's content description carries the current speed.
        rule.onNodeWithContentDescription("Playback speed 1.0x").performClick()
        rule.onNodeWithText("1.5x").performClick()
        drive { vm.playerSession.playbackSpeed.value == 1.5f }

        // SetProgress takes a fraction of the seek bar. With one-second streams, 0.6 lands at 0.6
        // × 1000 = 600 ms, the position asserted below.
        rule.onNodeWithContentDescription("Playback position").performSemanticsAction(SemanticsActions.SetProgress) { it(0.6f) }
        rule.onNodeWithContentDescription("Back to library").performClick()
        // Leaving reopens the movie's details, which offer to resume where it was left.
        waitFor("RESUME")
        // Leaving returns to the Movies screen with this movie's details showing.
        assertEquals(AkiScreen.Movies, vm.currentScreen)
        assertEquals(movie.id, vm.showingMovieDetails?.id)
        // The saved position is 600 ms, as the seek set it.
        assertEquals(600L, runBlocking { vm.getSavedPosition(movie.id) })

        rule.onNodeWithText("RESUME").performClick()
        waitPlaying(movie.id)
        // RESUME starts from the saved 600 ms, and the player's position is at least that once it
        // plays.
        assertEquals(600L, vm.vodStartPositionMs)
        assertTrue(vm.playerSession.player.currentPosition >= 600L)
    }

    @Test
    fun refusedStalkerLinkShowsThePreparationErrorAndRetryPlaysItOnceServed() {
        // A Stalker source passes the MAC as the username and no password.
        addSource("stalker", iptv.stalkerPortalUrl, iptv.mac, null)
        val movie = vm.movies.first { it.name == "The Long Road" }
        // The limit is reached only after the source is added, so only fetching this movie's link
        // is refused.
        iptv.activeConnections = iptv.maxConnections
        rule.runOnUiThread { vm.selectMovie(movie) }
        // The preparation error includes this phrase, matched as a substring.
        waitFor("connection limit has been reached")
        rule.onNodeWithText("Back").assertExists()

        // Freeing the connections lets the retry succeed.
        iptv.activeConnections = 0
        // Focus is on the preparation screen's Retry (the player's own notice under it has one too).
        rule.onNode(hasText("Retry") and isFocused()).performClick()
        waitPlaying(movie.id)
        // The playing movie's title is shown on the player.
        rule.onNodeWithText("The Long Road").assertExists()
    }

    @Test
    fun theEndOfAnEpisodePlaysTheNextOneInItsSeason() {
        addXtreamSource()
        val show = vm.series.first { it.name == "Harbour Watch" }
        // Opening the details loads the show's seasons asynchronously, so the next wait waits for
        // them.
        rule.runOnUiThread { vm.openSeriesDetails(show) }
        drive { vm.selectedSeries?.seasons.orEmpty().isNotEmpty() }
        // Destructuring takes the first two episodes of the first season; it throws if the season
        // has fewer than two.
        val (pilot, lowTide) = vm.selectedSeries!!.seasons.first().episodes
        rule.runOnUiThread { vm.selectEpisode(pilot) }
        waitPlaying(pilot.id)
        // The player labels the episode with its season and episode numbers.
        rule.onNodeWithText("Season 1 • Episode 1").assertExists()
        // The stand-in's streams last one second: the pilot ends on its own.
        drive { vm.selectedEpisode?.id == lowTide.id }
        // The next episode must load and play on its own, with no selection by the test.
        waitPlaying(lowTide.id)
        rule.onNodeWithText("Season 1 • Episode 2").assertExists()
    }
}
