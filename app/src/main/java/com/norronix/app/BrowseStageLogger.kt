/*
 * Writes each browse stage name and its elapsed milliseconds as one info-level log line.
 */
package com.norronix.app

import android.util.Log

internal object BrowseStageLogger : Function2<String, Long, Unit> {
    override fun invoke(stage: String, elapsedMs: Long) {
        Log.i("AkiStartupTiming", "browse_stage=$stage elapsed_ms=$elapsedMs")
    }
}
