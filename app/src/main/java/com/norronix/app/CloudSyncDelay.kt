/*
 * Suspends for sixty seconds, then calls triggerCloudSync on this view model.
 */
package com.norronix.app

internal suspend fun AkiViewModel.triggerCloudSyncAfterDelay() {
    kotlinx.coroutines.delay(60_000)
    triggerCloudSync()
}
