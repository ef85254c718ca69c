/*
 * Models the player as a closed set of states: eight stateless singletons plus Failed, which
 * carries a message, so a when over it can be exhaustive without an else branch.
 */
package com.norronix.app.playback

/**
 * What the session's player is doing, as the screens and the connection monitor read it.
 */
sealed class PlaybackState {
    data object Idle : PlaybackState()
    data object Stopped : PlaybackState()
    data object Playing : PlaybackState()
    data object Paused : PlaybackState()
    data object Buffering : PlaybackState()
    data object Reconnecting : PlaybackState()
    data object SignalLost : PlaybackState()
    data object Ended : PlaybackState()
    data class Failed(val message: String) : PlaybackState()
}
