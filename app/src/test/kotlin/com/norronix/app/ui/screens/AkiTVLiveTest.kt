/*
 * Exercises the TV activity's Live TV screens and live player under Robolectric against a local
 * IPTV server (IptvProviderStandIn) on 127.0.0.1. Each test empties the database, adds the server
 * as an Xtream source through AkiViewModel, and waits for Home's live categories. It then clicks
 * through the UI by matching node text and checks the results in the view model and its player
 * session. Field initialisers run in declaration order when JUnit builds the instance, and the
 * rule launches the activity only later. The database is therefore cleared and the server is
 * listening before any screen reads them, and the After method stops the server.
 */
package com.norronix.app.ui.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.pressKey
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiScreen
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.app.playback.PlaybackState
import com.norronix.stubs.IptvProviderStandIn
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Live TV and the live player through the activity, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVLiveTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * JUnit 4 builds a new instance for every test method, so each test gets its own running
     * server, and stopStandIn stops it afterwards.
     */
    private val iptv = IptvProviderStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    /**
     * JUnit runs After methods even when the test throws, so the server is stopped after failures
     * too.
     */
    @After
    fun stopStandIn() = iptv.stop()

    /**
     * A getter, not a stored value: every read asks the provider of the current activity, which
     * returns the same AkiViewModel instance the screens hold for as long as that activity lives.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /**
     * Polls the merged semantics tree for up to 30 seconds until at least one node's text equals
     * this string exactly; waitUntil throws and fails the test if the time runs out.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    /** Adds the stand-in as a source and waits on Home for its live categories. */
    private fun addSource() {
        rule.waitPastStartup()
        // The source is added through the view model rather than the add form, on the UI thread,
        // with an empty trailing lambda.
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        // The condition holds only once channels are loaded, so the Home tiles opened next have
        // categories to show.
        rule.settleAdd(vm) { vm.channels.isNotEmpty() }
        waitFor("Live TV Categories")
    }

    /** A Home live tile opens Live TV on its category. */
    private fun openLiveFromHome(category: String, channels: Int) {
        // onNodeWithText expects exactly one match, so this relies on the category name appearing
        // once on Home.
        rule.onNodeWithText(category).performClick()
        // The header joins name and count with a bullet, for example "News & Talk • 2 channels",
        // so this one wait proves both that Live TV opened on that category and that the count is
        // right.
        waitFor("$category • $channels channels")
    }

    @Test
    fun liveListsCategoriesWithCountsAndChannelsWithTheProgrammeOnAirAfterTheOffset() {
        addSource()
        openLiveFromHome("News & Talk", 2)
        // The other categories stay listed beside the open one.
        rule.onNodeWithText("Kids & Family").assertExists()
        // The count label keeps the plural form even for a single channel.
        rule.onNodeWithText("1 channels").assertExists()
        // A row fetches its channel's guide when it gains focus. The stand-in's guide starts two hours before
        // the current hour with Norro News's 60, 30 and 90 minute programmes, so Debate Hour is on air.
        row("Norro News").performSemanticsAction(SemanticsActions.RequestFocus)
        // Measured in minutes from the guide's start, the three programmes run 0–60, 60–90 and
        // 90–180. The current time falls 120 to 180 minutes in, which is inside the third slot.
        waitFor("Debate Hour")

        // Clicking another category in the list switches the open one, and the header's count
        // changes with it.
        rule.onNodeWithText("Sports").performClick()
        waitFor("Sports • 2 channels")
        waitFor("Fjord Sports")
        // Opening a category fetches the guide of each of its channels, focused or not.
        rule.waitUntil(30_000) { listOf("201", "202").all { id -> vm.epgEntries.keys.any { it.endsWith("-ch-$id") } } }

        // An offset of -1 hour on the source puts every programme an hour earlier: Morning Report is on air.
        rule.onNodeWithText("Home").performClick()
        waitFor("Live TV Categories")
        // The offset is stored per provider; single() also fails the test unless exactly one
        // source exists.
        rule.runOnUiThread { vm.updateEPGOffset(vm.providers.value.single().id, -1) }
        // The update lands asynchronously, so the test waits for the stored value before reopening
        // Live TV.
        rule.waitUntil(10_000) { vm.providers.value.single().epgTimeShiftHours == -1 }
        openLiveFromHome("News & Talk", 2)
        // Morning Report only shows once the screen reads the shifted offset; before the change it
        // was not the programme on air.
        waitFor("Morning Report")
    }

    /**
     * performKeyInput belongs to the experimental Compose test API, hence the opt-in.
     */
    @OptIn(ExperimentalTestApi::class)
    @Test
    fun clickTunesDoubleClickOpensThePlayerWhoseGuideSwitchesAndWhoseSettingsApply() {
        addSource()
        openLiveFromHome("News & Talk", 2)
        // A single click tunes the channel in place: it plays while the current screen stays Live,
        // as the two assertions below check.
        row("Coastal Radio TV").performClick()
        rule.waitUntil(30_000) { vm.playerSession.isPlaying.value }
        // The player's current media URI must equal the server's live URL for stream id 102, which
        // ties this row to that stream.
        assertEquals(iptv.liveUrl("102"), vm.playerSession.player.currentMediaItem?.localConfiguration?.uri.toString())
        assertEquals(AkiScreen.Live, vm.currentScreen)

        // Two clicks in a row act as a double click and switch to the full-screen LivePlayer on
        // that channel.
        row("Norro News").performClick()
        row("Norro News").performClick()
        rule.waitUntil(10_000) { vm.currentScreen == AkiScreen.LivePlayer }
        assertEquals("Norro News", vm.selectedChannel?.name)

        // A key shows the controls; the guide switches to a channel of another category.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        // The controls appear only after a key press, and Guide is one of their buttons.
        waitFor("Guide")
        rule.onNodeWithText("Guide").performClick()
        waitFor("TV Guide")
        rule.onNodeWithText("Sports").performClick()
        waitFor("Sports • 2 channels")
        row("Arena Live").performClick()
        // Picking a channel closes the guide overlay, which shows as its "TV Guide" title leaving
        // the tree.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("TV Guide").fetchSemanticsNodes().isEmpty() }
        assertEquals("Arena Live", vm.selectedChannel?.name)
        // The stream switches asynchronously, so the URI is polled until it is the live URL for
        // Arena Live's id, 202.
        rule.waitUntil(30_000) { vm.playerSession.player.currentMediaItem?.localConfiguration?.uri.toString() == iptv.liveUrl("202") }

        // Another key press is needed to reach Playback Settings through the controls.
        rule.onRoot().performKeyInput { pressKey(Key.DirectionCenter) }
        waitFor("Playback Settings")
        rule.onNodeWithText("Playback Settings").performClick()
        rule.onNodeWithText("1.5x").performClick()
        // The speed is read back from the player session rather than from the on-screen label.
        rule.waitUntil(10_000) { vm.playerSession.playbackSpeed.value == 1.5f }
        // More than one node can read "Aspect: Fit", so the last one is taken and scrolled into
        // view before it is clicked.
        rule.onAllNodesWithText("Aspect: Fit").onLast().performScrollTo().performClick()
        waitFor("Aspect: Fill")
        rule.waitForIdle()
        // The choice must reach the Media3 PlayerView inside the window, so that view's resizeMode
        // is compared with the value Fill maps to.
        assertEquals(AndroidTVLiveAspectMode.Fill.resizeMode, playerView(rule.activity.window.decorView)?.resizeMode)
    }

    @Test
    fun atTheConnectionLimitTheChannelFailsAndSaysSo() {
        addSource()
        // With the server's active count raised to its maximum, the new stream request is refused,
        // and the test expects the player to end in Failed.
        iptv.activeConnections = iptv.maxConnections
        openLiveFromHome("Sports", 2)
        row("Fjord Sports").performClick()
        // The player's retries of the refused stream run on the looper's clock.
        val end = System.currentTimeMillis() + 30_000
        // Advances the main looper 200 ms per pass for at most 30 wall-clock seconds. If the
        // deadline passes without Failed, the loop just ends, and the waits below decide the test.
        while (vm.playerSession.state.value !is PlaybackState.Failed && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        }
        waitFor("Stream unavailable")
        // A Retry button must be on screen next to the failure text.
        assertTrue(rule.onAllNodesWithText("Retry").fetchSemanticsNodes().isNotEmpty())
    }

    /** A channel's row (the preview and the guide's summary show the tuned channel's name too). */
    private fun row(name: String) = rule.onNode(hasText(name) and hasClickAction())

    /**
     * A depth-first search of the view tree. It returns the view itself if it is a PlayerView;
     * otherwise it returns the first match among a group's children in child order. A non-group
     * view that is not a PlayerView yields null.
     */
    private fun playerView(view: View): PlayerView? = view as? PlayerView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { playerView(group.getChildAt(it)) } }
}
