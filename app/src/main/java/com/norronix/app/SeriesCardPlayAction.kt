/*
 * A function object for a series card that resumes the recorded episode or opens the series
 * details. It checks whether history is null again on every call.
 */
package com.norronix.app

import com.norronix.app.data.entities.PlaybackHistoryEntity
import com.norronix.app.models.Series

internal class SeriesCardPlayAction(
    private val history: PlaybackHistoryEntity?,
    private val viewModel: AkiViewModel,
    private val show: Series
) : () -> Unit {
    override fun invoke() {
        // With a history entry the recorded episode resumes; otherwise the series details open.
        if (history != null) viewModel.resumeEpisodeHistory(show, history) else viewModel.openSeriesDetails(show)
    }
}
