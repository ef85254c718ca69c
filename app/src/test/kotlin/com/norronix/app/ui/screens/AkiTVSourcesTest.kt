/*
 * Exercises the TV activity's Sources screens under Robolectric against a local IPTV server on
 * 127.0.0.1. Tests reach the providers list from Home's Add Source button. They then fill the add
 * sheet's text fields, which field finds by label, or add the source through AkiViewModel
 * directly. Each flow is checked both on screen and in the view model's provider list. The server
 * is started before the activity opens and stopped after each test.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.data.AkiDatabase
import com.norronix.stubs.IptvProviderStandIn
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Sources screens through the activity, against the IPTV stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVSourcesTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * One server per test instance, stopped in stopStandIn after each test.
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

    /**
     * A text field found by its label plus a set-text action, so plain text with the same words
     * elsewhere does not match.
     */
    private fun field(label: String): SemanticsNodeInteraction = rule.onNode(hasSetTextAction() and hasText(label))

    private fun openSourcesFromHome() {
        rule.waitPastStartup()
        // Add Source is a Home button, and the Sources screen opens from it.
        rule.waitUntilShown("Add Source")
        rule.onNodeWithText("Add Source").performClick()
        rule.waitUntilShown("Manage your providers")
    }

    @Test
    fun addChecksTheFormAndTheServerGatesASecondSourceAndRemoveAsks() {
        openSourcesFromHome()
        rule.onNodeWithText("Add New Provider").performClick()
        // The kind is chosen first, and the fields below belong to the Xtream form.
        rule.onNodeWithText("Xtream").performClick()
        field("Display name").performTextInput("Fjord TV")
        field("Username").performTextInput(iptv.username)
        // A wrong password, so that the server's check fails further on.
        field("Password").performTextInput("wrong")
        // The sheet's own check: no URL, no connect.
        rule.onNodeWithText("Connect Source").assertIsNotEnabled()

        // With a URL entered, the sheet lets Connect Source through to the server's check.
        field("Server or playlist URL").performTextInput(iptv.xtreamUrl)
        rule.onNodeWithText("Connect Source").performClick()
        // The error box is found by its test tag, and the heading text is asserted once it exists.
        rule.waitUntil(30_000) { rule.onAllNodesWithTag("provider_error").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Connection failed").assertIsDisplayed()
        // A failed check adds nothing to the provider list.
        assertTrue(vm.providers.value.isEmpty())

        // The field is cleared before typing, because performTextInput adds text to what is
        // already there.
        field("Password").performTextClearance()
        field("Password").performTextInput(iptv.password)
        // After a failure the connect button reads "Retry connection".
        rule.onNodeWithText("Retry connection").performClick()
        rule.settleAdd(vm)
        rule.waitUntilShown("Fjord TV")
        assertEquals(1, vm.providers.value.size)
        // A successful add loads both channels and movies from the server.
        assertTrue(vm.channels.isNotEmpty() && vm.movies.isNotEmpty())

        rule.onNodeWithText("Home").performClick()
        // "Welcome back" marks Home with a source present; the Sources button then reopens the
        // providers list.
        rule.waitUntilShown("Welcome back")
        rule.onNodeWithText("Sources").performClick()
        rule.waitUntilShown("Manage your providers")

        // Unpaid: a second source opens the paywall instead of the sheet.
        rule.onNodeWithText("Add New Provider").performClick()
        // A single waitForIdle suffices because the paywall flag is set from the click itself.
        rule.waitForIdle()
        assertTrue(vm.showPaywall)
        // No add sheet opened, since its Connect Source button is absent.
        assertTrue(rule.onAllNodesWithText("Connect Source").fetchSemanticsNodes().isEmpty())
        // The flag is cleared directly on the UI thread, which dismisses the paywall without going
        // through its screen.
        rule.runOnUiThread { vm.showPaywall = false }

        // The provider's overflow menu is found by a content description that includes its name.
        rule.onNodeWithContentDescription("More actions for Fjord TV").performClick()
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntilShown("Remove provider?")
        // The second Remove is the confirm dialog's button; onNodeWithText needs it to be the only
        // Remove on screen at this point.
        rule.onNodeWithText("Remove").performClick()
        rule.waitUntil(30_000) { vm.providers.value.isEmpty() }
        // The removed provider's name must be gone from the screen as well as from the list.
        assertTrue(rule.onAllNodesWithText("Fjord TV").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun detailsConnectionCheckReportsTheProvidersConnections() {
        openSourcesFromHome()
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        // Settles the add with no extra condition, because only the provider's entry is needed.
        rule.settleAdd(vm)

        rule.onNodeWithText("Fjord TV").performClick()
        rule.waitUntilShown("Provider Details")
        rule.onNodeWithText("Check Connection").performClick()
        // The connection check reports its result on its own screen, headed "Connections
        // Verified".
        rule.waitUntilShown("Connections Verified")
        // The expected line reads the server's own counters at assert time. For example, 1 active
        // out of 2 allowed would read "XTREAM • 1 / 2 used".
        rule.onNodeWithText("XTREAM • ${iptv.activeConnections} / ${iptv.maxConnections} used").assertIsDisplayed()
        rule.onNodeWithText("Continue").performClick()
        // Continue returns to the provider's details.
        rule.waitUntilShown("Provider Details")
    }
}
