/*
 * Runs the TV activity under Robolectric in a 960x540dp landscape television configuration and
 * walks a first-run user from the startup screen to the home welcome panel, then through the side
 * rail to Settings and back to Home. It clears the shared database before the activity rule starts
 * and checks that the guide sync worker is enqueued. Between steps it waits on semantics text
 * rather than on fixed delays.
 */
package com.norronix.app

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.norronix.app.data.AkiDatabase
import com.norronix.app.ui.screens.waitPastStartup
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVMainActivityTest {
    // The database is a process-wide singleton that other tests fill; this user has nothing yet.
    // Cleared before the rule opens the activity.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    /**
     * Polls for up to 30 seconds until any node shows the text; fetchSemanticsNodes on
     * onAllNodesWithText returns an empty list instead of failing when no node matches.
     */
    private fun waitForText(text: String) = rule.waitUntil(30_000) {
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun newUserPassesStartupToHomeWelcomeAndTheRailMovesToSettingsAndBack() {
        // The clock holds still, so the first frame, the startup screen, is what shows.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithContentDescription("Preparing NorroNix library").assertIsDisplayed()
        rule.mainClock.autoAdvance = true
        rule.waitPastStartup()
        waitForText("Welcome to NorroNix")
        rule.onNodeWithText("Add Source").assertIsDisplayed()
        // The app's start scheduled the guide sync worker.
        val work = WorkManager.getInstance(rule.activity).getWorkInfosForUniqueWork("EpgSyncWorker").get()
        // single() fails if there are zero or several entries under that unique name, so this also
        // checks that the work was scheduled exactly once.
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)

        rule.onNodeWithText("Settings").performClick()
        waitForText("Configure your streaming experience.")
        rule.onNodeWithText("Sources & Providers").assertIsDisplayed()

        rule.onNodeWithText("Home").performClick()
        waitForText("Welcome to NorroNix")
    }
}
