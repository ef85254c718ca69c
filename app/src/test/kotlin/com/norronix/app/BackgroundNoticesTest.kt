package com.norronix.app

import android.media.MediaPlayer
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.espresso.Espresso
import com.norronix.app.data.AkiDatabase
import com.norronix.app.playback.AkiStartupSound
import com.norronix.app.ui.screens.settleAdd
import com.norronix.app.ui.screens.waitPastStartup
import com.norronix.app.ui.screens.waitUntilShown
import com.norronix.stubs.AppServerStandIn
import com.norronix.stubs.IptvProviderStandIn
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaPlayer

/** The startup sound, the update prompt, Settings' App panel and the playback connection notice, through the activity. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class BackgroundNoticesTest {
    /**
     * Runs on its own thread and is joined, so the clear is done before the next field is set.
     * Room's clearAllTables will not run on the main thread, and under Robolectric the test thread
     * is the main thread.
     */
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    private val iptv = IptvProviderStandIn().start()
    private val server = AppServerStandIn().start()
    /**
     * Holds every MediaPlayer the app creates during the test, in creation order, so the sound
     * test can count them.
     */
    private val players = mutableListOf<MediaPlayer>()
    private val sound = run {
        // The shadow player knows no media by itself: the startup sound's length comes from the test.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        // Registered before the rule launches the activity, so the startup sound's player is
        // already caught when it is created.
        ShadowMediaPlayer.setCreateListener { player, _ -> players += player }
        // The sound plays once per process, and this JVM has opened the activity before: this test's start is a new process.
        AkiStartupSound::class.java.getDeclaredField("hasPlayed").apply { isAccessible = true }.setBoolean(AkiStartupSound, false)
    }

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIns() {
        iptv.stop()
        server.stop()
    }

    /**
     * A getter, not a stored value, so each use asks the provider of the activity that is current
     * at that moment.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    @Test
    fun startupSoundPlaysOnceAndStopsOnPause() {
        rule.waitPastStartup()
        // single() fails unless exactly one player exists once startup has passed.
        val player = players.single()
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).state)
        // Dropping from RESUMED to STARTED pauses the activity. The shadow state END means the
        // player was released, not merely paused.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        rule.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        // Recreation runs onCreate again in the same process, so the once-per-process flag is
        // still set, and the count of 1 below shows that no second player was made.
        rule.activityRule.scenario.recreate()
        rule.waitPastStartup()
        assertEquals(1, players.size)
    }

    @Test
    fun updatePromptOffersLaterForANewerVersionAndStaysForARequiredBuild() {
        rule.waitPastStartup()
        server.latestVersion = "1.60"
        rule.activityRule.scenario.recreate()
        rule.waitUntilShown("Update available")
        rule.onNodeWithText("NorroNix 1.60").assertIsDisplayed()
        rule.onNodeWithText("Later").performClick()
        // Later dismisses the prompt; this polls for up to 10 s until the title leaves the
        // semantics tree.
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Update available").fetchSemanticsNodes().isEmpty() }

        // Above the build 61 that the startup report carries, so the prompt comes back as
        // required, with no Later button.
        server.lowestSupportedBuild = 62
        rule.activityRule.scenario.recreate()
        rule.waitUntilShown("Update required")
        assertTrue(rule.onAllNodesWithText("Later").fetchSemanticsNodes().isEmpty())
        // Does not throw if Back would close the activity, so the next line can check that the
        // required prompt is still shown.
        Espresso.pressBackUnconditionally()
        rule.waitForIdle()
        rule.onNodeWithText("Update required").assertIsDisplayed()
    }

    @Test
    fun settingsAppPanelShowsTheManifestsVersion() {
        rule.waitPastStartup()
        rule.onNodeWithText("Settings").performClick()
        rule.waitUntilShown("App Settings")
        rule.onNodeWithText("App Settings").performClick()
        // Version name and build number as the manifest gives them; the text only appears once the
        // App panel is open.
        rule.waitUntilShown("1.52 (Build 61)")
    }

    @Test
    fun homeSendsOneStartupReportWithTheCountsItShowedWith() {
        rule.waitPastStartup()
        // Read right after startup, so the report has to carry the counts the home screen first
        // showed, not any later ones.
        val counts = listOf(vm.channels.size, vm.movies.size, vm.series.size)
        rule.waitUntil(10_000) { server.startupReports.isNotEmpty() }
        // single() also checks that no second report was sent.
        val report = JSONObject(server.startupReports.single())
        assertEquals("android_tv", report.getString("platform"))
        assertEquals(61, report.getInt("build"))
        assertEquals(counts, listOf(report.getInt("channels"), report.getInt("movies"), report.getInt("series")))
    }

    @Test
    fun channelRefusedAtTheConnectionLimitShowsTheNotice() {
        rule.waitPastStartup()
        var added = false
        vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) { added = true }
        // settleAdd is handed the callback's flag as its condition, so the source is in place
        // before the limit is changed.
        rule.settleAdd(vm) { added }

        iptv.activeConnections = iptv.maxConnections
        // The view model's observed state is changed on the main thread, and the player screen is
        // set before a channel is chosen.
        rule.runOnUiThread {
            vm.currentScreen = AkiScreen.LivePlayer
            vm.selectChannel(vm.channels.first())
        }
        rule.waitUntilShown("Provider connection limit reached (2/2 connections in use).")
    }
}
