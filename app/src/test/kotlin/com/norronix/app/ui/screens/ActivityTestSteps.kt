/*
 * Shared waiting steps for the activity tests, written as extensions on ComposeTestRule. Each one
 * polls for up to 30 seconds and fails the test on timeout; settleAdd also idles Robolectric's
 * main looper on every poll and then closes the connection report on the UI thread.
 */
package com.norronix.app.ui.screens

import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import com.norronix.app.AkiViewModel
import org.robolectric.Shadows.shadowOf

/** Waits until the startup screen has passed. */
internal fun ComposeTestRule.waitPastStartup() = waitUntil(30_000) {
    // Startup is over once no node carries the startup screen's content description.
    onAllNodesWithContentDescription("Preparing NorroNix library").fetchSemanticsNodes().isEmpty()
}

/** Waits until some node's text holds [text]. */
internal fun ComposeTestRule.waitUntilShown(text: String) = waitUntil(30_000) {
    // substring = true also matches labels with more text around the given one, such as a "Device
    // ID:" line that ends with the ID.
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
}

/**
 * Waits until a source's add and the connection checks it sets off are done and [ready] holds, then closes the report
 * the checks may have opened, as its Continue does (a check asked for while another runs is dropped, so whether it opens
 * varies, and a click on it races its redraws).
 */
internal fun ComposeTestRule.settleAdd(vm: AkiViewModel, ready: () -> Boolean = { true }) {
    waitUntil(30_000) {
        // The view model's flags are not Compose's to wait for: the main looper runs the add's work.
        shadowOf(Looper.getMainLooper()).idle()
        !vm.isVerifyingProvider && !vm.isLoading && !vm.isCheckingConnections && ready()
    }
    // runOnIdle sets the flag on the UI thread once Compose is idle, whether or not the report
    // ever opened.
    runOnIdle { vm.showConnectionModal = false }
}
