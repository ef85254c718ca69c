/*
 * Checks that AkiPlayerView, set as the content of a Robolectric ComponentActivity, shows the
 * session's own player, applies its caption size and shows the failure dialog, whose buttons call
 * back into the session and into onExit. The caption size is read by reflection from
 * SubtitleView's private defaultTextSize field.
 */
package com.norronix.app.playback

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import androidx.test.core.app.ApplicationProvider
import com.norronix.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AkiPlayerViewTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun showsTheSessionsPlayerItsCaptionSizeAndTheFailureDialog() {
        val session = AkiPlayerSession(ApplicationProvider.getApplicationContext<Application>())
        var exited = false
        var resolutions = 0
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { AkiPlayerView(session, onExit = { exited = true }) }
        // Set after setContent; waitForIdle lets the view take up the change before it is read.
        session.setCaptionSize("Extra Large")
        compose.waitForIdle()
        val view = activity.findViewById<PlayerView>(R.id.aki_player_view)!!
        assertSame(session.player, view.player)
        val subtitleSize = SubtitleView::class.java.getDeclaredField("defaultTextSize").apply { isAccessible = true }
        // Extra Large reaches the view as a default text size of 0.09.
        assertEquals(0.09f, subtitleSize.getFloat(view.subtitleView))

        session.beginSourceResolution { resolutions++ }
        // isLimit = false gives the plain "Stream unavailable" dialog rather than the limit
        // wording.
        session.failSourceResolution(isLimit = false)
        compose.onNodeWithText("Stream unavailable").assertExists()
        compose.onNodeWithText("Retry playback").performClick()
        // Retry playback runs the stored resolution lambda exactly once.
        assertEquals(1, resolutions)
        compose.onNodeWithText("Back to browsing").performClick()
        assertEquals(true, exited)
        // Released by hand because the session was built outside any rule.
        session.release()
    }
}
