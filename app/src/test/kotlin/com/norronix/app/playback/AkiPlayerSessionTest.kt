/*
 * Drives AkiPlayerSession through real playback from a com.sun HttpServer, stepping Robolectric's
 * main looper so that the player's clock moves. setUp serves the startup sound for any path ending
 * in .wav, a one-cue SRT for .srt and 404 for anything else, counting requests per path in hits.
 * seen records each distinct state the session passes through. The tests call play, retryCurrent,
 * the source-resolution pair and the track, speed and caption setters, then poll the session's
 * state flows through driveUntil. tearDown releases the session before it stops the server.
 */
package com.norronix.app.playback

import android.app.Application
import android.os.Looper
import androidx.media3.common.C
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.R
import com.norronix.app.models.ConnectionUsageMessage
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The session as the view model drives it, playing from a small HTTP server on 127.0.0.1 that
 * serves the app's own startup sound as a stream and an SRT caption file; other paths answer 404.
 */
@RunWith(RobolectricTestRunner::class)
class AkiPlayerSessionTest {
    private lateinit var server: HttpServer
    private lateinit var session: AkiPlayerSession
    /**
     * Written from the server's handler threads, hence a concurrent map; merge with Int::plus adds
     * one per request to that path's count.
     */
    private val hits = ConcurrentHashMap<String, Int>()
    /**
     * Appended from the test thread only, by setUp, by the tests and by driveUntil when it sees a
     * new state.
     */
    private val seen = mutableListOf<PlaybackState>()

    @Before
    fun setUp() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val wav = app.resources.openRawResource(R.raw.norronix_startup).use { it.readBytes() }
        val srt = "1\n00:00:00,000 --> 00:00:00,300\nHello\n\n".toByteArray()
        // Port 0 lets the system choose a free port, which url() reads back later through
        // server.address.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val path = exchange.requestURI.path
                hits.merge(path, 1, Int::plus)
                val body = if (path.endsWith(".wav")) wav else if (path.endsWith(".srt")) srt else null
                // A length of -1 tells HttpServer that the 404 reply has no body, so nothing is
                // written before close.
                exchange.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { exchange.responseBody.write(it) }
                exchange.close()
            }
            start()
        }
        session = AkiPlayerSession(app)
        // Seeds seen with the state before any play, which the assertions expect to be Idle.
        seen += session.state.value
    }

    @After
    fun tearDown() {
        session.release()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    private fun playMovie() = session.play(
        url("/movie.wav"), "Movie", null, false,
        listOf(AkiExternalSubtitle(url("/movie.srt"), "English", "en", "application/x-subrip")),
    )

    /** Runs the main looper (and with it the player's clock) until [done], noting each state. */
    private fun driveUntil(stepMs: Long = 10, done: () -> Boolean) {
        // A 20-second wall-clock limit keeps a stalled player from hanging the test; the assertion
        // after the loop then reports the current state and every state seen.
        val end = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < end) {
            // The main looper is paused under Robolectric, so advancing it by stepMs is what moves
            // the player along; without this step no state would change.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            // Only changes are added, so seen holds transitions and not one entry per step.
            if (seen.last() != session.state.value) seen += session.state.value
            // The short real sleep gives the background loading and the server real time to
            // deliver data between looper steps.
            Thread.sleep(2)
        }
        assertTrue("stuck in ${session.state.value}, saw $seen", done())
    }

    @Test
    fun servedStreamMovesThroughThePlayersStates() {
        playMovie()
        // play switches to Buffering at once, before the looper runs, so the state is added to
        // seen by hand.
        assertEquals(PlaybackState.Buffering, session.state.value)
        seen += session.state.value
        driveUntil { session.isPlaying.value }
        assertEquals(PlaybackState.Playing, session.state.value)
        // The served sound lasts 400 ms, and the session reports that as its duration.
        assertEquals(400L, session.duration.value)
        driveUntil { session.state.value == PlaybackState.Ended }
        // distinct() drops repeated entries, so only the order in which the states first appear is
        // checked.
        assertEquals(
            listOf(PlaybackState.Idle, PlaybackState.Buffering, PlaybackState.Playing, PlaybackState.Ended),
            seen.distinct(),
        )
        assertEquals(false, session.isPlaying.value)
        // Auto-load (on by default) shows the detected caption track.
        assertEquals(session.subtitleTracks.value.single().id, session.selectedSubtitleTrackID.value)
        session.stop()
        assertEquals(PlaybackState.Stopped, session.state.value)
    }

    @Test
    fun failingStreamEndsFailedAndRetryTriesTheSameItem() {
        session.play(url("/live/404.ts"), "Channel", null)
        driveUntil { session.state.value is PlaybackState.Failed }
        // The failure message carries the response code from the server's 404.
        assertEquals(PlaybackState.Failed("Source error: Response code: 404"), session.state.value)
        // The count is taken after the first failure so that the retry can be shown to send fresh
        // requests for the same path.
        val requests = hits.getValue("/live/404.ts")

        session.retryCurrent()
        assertEquals(PlaybackState.Buffering, session.state.value)
        driveUntil { session.state.value is PlaybackState.Failed }
        assertTrue(hits.getValue("/live/404.ts") > requests)

        // A Stalker link that could not be resolved retries the resolution, not the player.
        var resolutions = 0
        // beginSourceResolution only stores the lambda and shows Buffering; the lambda runs once,
        // on the retry below.
        session.beginSourceResolution { resolutions++ }
        assertEquals(PlaybackState.Buffering, session.state.value)
        // isLimit = true gives a Failed message that ConnectionUsageMessage recognises as a
        // connection-limit error.
        session.failSourceResolution(isLimit = true)
        val failure = session.state.value as PlaybackState.Failed
        assertTrue(ConnectionUsageMessage.isLimitError(failure.message))
        session.retryCurrent()
        assertEquals(1, resolutions)
    }

    @Test
    fun liveChannelThatLosesTheNetworkReconnectsBeforeFailing() {
        // Binding to port 0 and then closing the socket leaves a port with no listener, so every
        // connection to it is refused.
        val deadPort = ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")).use { it.localPort }
        session.play("http://127.0.0.1:$deadPort/live/1.ts", "Channel", null)
        // Larger 200 ms steps let the reconnect delays pass within the wall-clock limit.
        driveUntil(stepMs = 200) { session.state.value is PlaybackState.Failed }
        assertEquals(
            listOf(PlaybackState.Idle, PlaybackState.Buffering, PlaybackState.SignalLost, PlaybackState.Reconnecting),
            seen.distinct().take(4),
        )
        // Because driveUntil records only changes, each SignalLost in seen is a separate entry
        // into that state, three of them before Failed.
        assertEquals(3, seen.count { it == PlaybackState.SignalLost })
    }

    @Test
    fun speedCaptionsAndTracksReachThePlayer() {
        // Turned off before play so that the new item starts with text tracks disabled.
        session.setSubtitleAutoLoad(false)
        playMovie()
        // Waits for both track lists, which fill only after the media and the side-loaded SRT have
        // been read.
        driveUntil { session.audioTracks.value.isNotEmpty() && session.subtitleTracks.value.isNotEmpty() }
        // With auto-load off a new item starts without captions.
        assertTrue(C.TRACK_TYPE_TEXT in session.player.trackSelectionParameters.disabledTrackTypes)
        assertNull(session.selectedSubtitleTrackID.value)

        session.setPlaybackSpeed(1.5f)
        // The speed flow changes only after the looper runs, so the test waits for it before it
        // reads the player.
        driveUntil { session.playbackSpeed.value == 1.5f }
        assertEquals(1.5f, session.player.playbackParameters.speed)

        val audio = session.audioTracks.value.single()
        session.selectAudioTrack(audio.id)
        driveUntil { session.selectedAudioTrackID.value == audio.id }
        // Choosing an audio track adds one override to the player's selection parameters, and
        // choosing null clears it again.
        assertEquals(1, session.player.trackSelectionParameters.overrides.size)
        session.selectAudioTrack(null)
        driveUntil { session.selectedAudioTrackID.value == null }
        assertTrue(session.player.trackSelectionParameters.overrides.isEmpty())

        val subtitle = session.subtitleTracks.value.single()
        session.selectSubtitleTrack(subtitle.id)
        driveUntil { session.selectedSubtitleTrackID.value == subtitle.id }
        assertTrue(session.player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT))
        session.selectSubtitleTrack(null)
        driveUntil { session.selectedSubtitleTrackID.value == null }
        assertTrue(!session.player.currentTracks.isTypeSelected(C.TRACK_TYPE_TEXT))

        // Starting from Large, one cycle gives Extra Large and the next wraps round to Small,
        // whose fraction is 0.04.
        session.setCaptionSize("Large")
        session.cycleCaptionSize()
        assertEquals("Extra Large", session.captionSizeName.value)
        session.cycleCaptionSize()
        assertEquals("Small", session.captionSizeName.value)
        assertEquals(0.04f, session.captionSizeFraction.value)
    }
}
