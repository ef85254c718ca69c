/*
 * Frame callback that does nothing, so awaiting it only waits for the next frame.
 */
package com.norronix.app.ui.screens

internal object NoOpFrameCallback : Function1<Long, Unit> { override fun invoke(frameTimeNanos: Long) {} }
