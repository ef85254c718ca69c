/*
 * Removes a history entry from the continue list once any pending history save has finished, then
 * clears every cached VOD position and starts a cloud sync. Failures other than cancellation only
 * set a card error message.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import java.util.concurrent.CancellationException

internal class RemoveContinueHistoryAction(
    private val viewModel: AkiViewModel,
    private val item: PlaybackHistoryEntity,
    private val kind: String
) {
    suspend fun invoke() {
        try {
            viewModel.historySaveJob?.join()
            // Only the "series" kind also passes the parent ID; every other kind passes null.
            viewModel.repository.removeContinueHistory(
                item.channelID,
                if (kind == "series") item.parentID else null
            )
            viewModel.savedVodPositions.clear()
            viewModel.triggerCloudSync()
        } catch (cancelled: CancellationException) {
            // Cancellation is rethrown so it is not reported as a removal failure.
            throw cancelled
        } catch (e: Exception) {
            viewModel.cardActionError = "Could not remove this item. Please try again."
        }
    }
}
