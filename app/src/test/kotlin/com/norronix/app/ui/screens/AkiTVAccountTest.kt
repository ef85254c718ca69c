/*
 * Runs the TV activity in a 960 by 540 landscape television configuration to check the account
 * screen, licence linking and the paywall. Before the rule launches the activity, property
 * initialisers empty the database on another thread and start IptvProviderStandIn and
 * AppServerStandIn. The tests click through the UI, read the AkiViewModel from the activity, and
 * turn the store's pro entitlement on or off with setEntitlementActiveForTest. After each test the
 * entitlement goes back to false and both servers stop.
 */
package com.norronix.app.ui.screens

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.AkiTVMainActivity
import com.norronix.app.AkiViewModel
import com.norronix.app.DeviceIdentityManager
import com.norronix.app.data.AkiDatabase
import com.norronix.stubs.AppServerStandIn
import com.norronix.stubs.IptvProviderStandIn
import com.revenuecat.purchases.Purchases
import com.revenuecat.purchases.setEntitlementActiveForTest
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Account, licence and paywall through the activity, with the app's own server's and the store's stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
class AkiTVAccountTest {
    // The database is a process-wide singleton that other tests fill: emptied before the activity opens.
    private val emptied = thread { AkiDatabase.getDatabase(ApplicationProvider.getApplicationContext()).clearAllTables() }.join()
    /**
     * Started as the test object is built, before the activity rule launches the activity.
     */
    private val iptv = IptvProviderStandIn().start()
    private val appServer = AppServerStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIns() {
        // Reset so that a test which granted pro does not leave it active for the next one.
        Purchases.setEntitlementActiveForTest("pro", false)
        iptv.stop()
        appServer.stop()
    }

    /**
     * Looked up on each use so that it always belongs to the activity the rule holds.
     */
    private val vm get() = ViewModelProvider(rule.activity)[AkiViewModel::class.java]

    /**
     * Every test starts here: past startup, on the Account tab, with the device ID line drawn.
     */
    private fun openAccount() {
        rule.waitPastStartup()
        rule.onNodeWithText("Account").performClick()
        rule.waitUntilShown("Device ID:")
    }

    @Test
    fun accountShowsTheDeviceIdAndTheServerRefusesAWellFormedKey() {
        openAccount()
        // The ID on screen must equal the one DeviceIdentityManager returns for this activity.
        val deviceId = DeviceIdentityManager.getOrCreateDeviceID(rule.activity)
        rule.onNodeWithText("Device ID: $deviceId").assertIsDisplayed()

        rule.onNodeWithText("Enter License Key").performClick()
        rule.waitUntilShown("Link your device")
        // The dialog's own check: under 8 characters, no link.
        rule.onNode(hasSetTextAction()).performTextInput("ab-12")
        rule.onNodeWithText("Link License").assertIsNotEnabled()

        // The new text is appended: "ab-12" plus "345678" makes eleven characters, enough to
        // enable the button, and the refusal shows the key uppercased as AB-12345678.
        rule.onNode(hasSetTextAction()).performTextInput("345678")
        rule.onNodeWithText("Link License").performClick()
        rule.waitUntilShown("License key AB-12345678 is not recognized.")
        assertFalse(vm.isPremium)
        assertTrue(vm.activeLicenseKey == null)
    }

    @Test
    fun paywallFromAccountShowsThePlansAndAPurchaseEndsInTheStoresError() {
        openAccount()
        rule.onNodeWithText("Upgrade").performClick()
        rule.waitUntilShown("NorroNix Pro")
        // The dollar signs are escaped because $ starts a template in a Kotlin string.
        listOf("Monthly", "\$4.99", "Yearly", "\$39.99", "Lifetime", "\$99.99").forEach {
            rule.onNodeWithText(it).assertIsDisplayed()
        }
        // The QR image of the web link is made off the main thread.
        rule.waitUntil(30_000) { rule.onAllNodesWithContentDescription("Scan to subscribe").fetchSemanticsNodes().isNotEmpty() }

        rule.onNodeWithText("Subscribe").performClick()
        // The purchase ends in the store's not-allowed error and leaves isPremium false.
        rule.waitUntilShown("The device or user is not allowed to make the purchase.")
        assertFalse(vm.isPremium)
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(10_000) { !vm.showPaywall }
    }

    @Test
    fun aSecondSourceOpensThePaywallUntilTheStoreEntitlementIsActive() {
        openAccount()
        // The add goes straight to the view model on the UI thread, and the empty lambda ignores
        // its completion.
        rule.runOnUiThread { vm.addProvider("Fjord TV", "xtream", iptv.xtreamUrl, iptv.username, iptv.password) {} }
        rule.settleAdd(vm)
        rule.onNodeWithText("Sources").performClick()
        rule.waitUntilShown("Manage your providers")

        // With one source and no entitlement, asking for another opens the paywall instead of the
        // add form.
        rule.onNodeWithText("Add New Provider").performClick()
        rule.waitUntilShown("Pay on the Web")
        rule.onNodeWithContentDescription("Close").performClick()
        rule.waitUntil(10_000) { !vm.showPaywall }

        Purchases.setEntitlementActiveForTest("pro", true)
        // checkEntitlement rereads the store so that isPremium turns true, after which the same
        // button opens the add form.
        rule.runOnUiThread { vm.checkEntitlement() }
        rule.waitUntil(30_000) { vm.isPremium }
        rule.onNodeWithText("Add New Provider").performClick()
        rule.waitUntilShown("Connect Source")
        assertFalse(vm.showPaywall)
    }
}
