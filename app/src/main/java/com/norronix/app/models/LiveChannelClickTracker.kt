/*
 * Decides, click by click, whether to tune a live channel or open it fullscreen, remembering the
 * last clicked channel and time between calls.
 */
package com.norronix.app.models

class LiveChannelClickTracker {
    private var lastChannelId: String? = null
    private var lastClickTimeMs: Long = 0L

    fun click(
        channelID: String,
        selectedChannelID: String?,
        nowMs: Long,
    ): Action {
        // A second click on the already selected channel within 700 ms opens fullscreen
        val isDoubleClick =
            lastChannelId == channelID &&
                selectedChannelID == channelID &&
                nowMs - lastClickTimeMs in 0..700L

        if (isDoubleClick) {
            // Clearing the channel makes a third quick click tune again rather than reopen
            // fullscreen.
            lastChannelId = null
            lastClickTimeMs = nowMs
            return Action.OpenFullscreen
        }

        lastChannelId = channelID
        lastClickTimeMs = nowMs
        return Action.Tune
    }

    enum class Action {
        Tune,
        OpenFullscreen,
    }
}
