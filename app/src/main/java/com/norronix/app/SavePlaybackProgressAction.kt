/*
 * Saves one history record after any earlier save finishes, then schedules a sync.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import kotlinx.coroutines.Job

internal class SavePlaybackProgressAction(
    private val previousSave: Job?,
    private val viewModel: AkiViewModel,
    private val history: PlaybackHistoryEntity
) {
    suspend operator fun invoke() {
        // Waiting keeps saves in submission order.
        previousSave?.join()
        viewModel.repository.saveHistory(history)
        viewModel.scheduleHistorySync()
    }
}
