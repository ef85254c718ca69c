package com.norronix.app.ui.screens

/**
 * Ignores the frame time; awaiting it just suspends until the next frame.
 */
internal object NoOpFrameCallback : (Long) -> Unit {
    override fun invoke(frameTimeNanos: Long) {
        // No-op
    }
}
