/*
 * Plays the bundled startup sound at most once per process. Its MediaPlayer is released when
 * playback ends, fails or stop is called. The player and the played flag live in this singleton,
 * so stop can cut the sound short from anywhere.
 */
package com.norronix.app.playback

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.util.Log
import com.norronix.app.R

object AkiStartupSound {

    private var player: MediaPlayer? = null
    private var hasPlayed = false

    fun playOnce(context: Context) {
        if (hasPlayed) return
        // The flag is set before the attempt, so a failed start is never retried.
        hasPlayed = true
        try {
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            val mp = MediaPlayer.create(context.applicationContext, R.raw.norronix_startup, attrs, 0)
                ?: return
            player = mp
            mp.setOnCompletionListener { stop() }
            // Returning true marks the error as handled, so the completion listener does not also
            // fire.
            mp.setOnErrorListener { _, _, _ -> stop(); true }
            mp.start()
            Log.i("AkiStartupSound", "Startup sound played")
        } catch (_: Exception) {
            stop()
        }
    }

    fun stop() {
        player?.release()
        player = null
    }
}
