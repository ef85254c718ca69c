/*
 * Handles a click on a channel row by asking the click tracker what to do, then opening
 * fullscreen, tuning the view model to the channel, or ignoring the click.
 */
package com.norronix.app.ui.screens

import android.os.SystemClock
import com.norronix.app.AkiViewModel
import com.norronix.app.models.Channel
import com.norronix.app.models.LiveChannelClickTracker

internal class ChannelClickAction(
    private val tracker: LiveChannelClickTracker,
    private val channel: Channel,
    private val viewModel: AkiViewModel,
    private val onOpenFullscreen: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // elapsedRealtime is a monotonic clock, so wall-clock changes cannot skew the tracker's
        // timing.
        when (tracker.click(
            channelID = channel.id,
            selectedChannelID = viewModel.selectedChannel?.id,
            nowMs = SystemClock.elapsedRealtime(),
        )) {
            LiveChannelClickTracker.Action.OpenFullscreen -> onOpenFullscreen()
            LiveChannelClickTracker.Action.Tune -> viewModel.selectChannel(channel)
            else -> Unit
        }
    }
}
