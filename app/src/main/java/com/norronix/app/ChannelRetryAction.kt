/*
 * Wraps an AkiViewModel and one Channel so that invoking the object calls selectChannel with that
 * channel.
 */
package com.norronix.app

import com.norronix.app.models.Channel

internal class ChannelRetryAction(
    private val viewModel: AkiViewModel,
    private val channel: Channel
) {
    /**
     * Holds one channel so selecting it can run later as a callable.
     */
    operator fun invoke() {
        viewModel.selectChannel(channel)
    }
}
