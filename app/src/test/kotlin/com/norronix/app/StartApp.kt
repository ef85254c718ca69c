package com.norronix.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.isRoot
import com.norronix.stubs.AppServerStandIn
import com.norronix.stubs.IptvProviderStandIn
import java.io.File
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command of the README, not a test: surefire runs it only when it is named
 * (-Dtest=StartApp). It opens AkiTVMainActivity on a 1080p TV screen with the IPTV stand-in on
 * 127.0.0.1 (port: -Dnorronix.iptv.port, default any free port) and the app's own server's stand-in at aki.api.base.url, waits for the startup screen to
 * pass, and writes target/start/screen.png and target/start/screen.txt (the texts of its semantics tree).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    private val iptv = IptvProviderStandIn(System.getProperty("norronix.iptv.port", "0").toInt()).start()
    // The app's own server: its stand-in at aki.api.base.url.
    private val appServer = AppServerStandIn().start()

    @get:Rule
    val rule = createAndroidComposeRule<AkiTVMainActivity>()

    @After
    fun stopStandIns() {
        iptv.stop()
        appServer.stop()
    }

    @Test
    fun start() {
        // Printed because the port may have been chosen at random.
        println("IPTV stand-in: ${iptv.baseUrl} (user ${iptv.username}, password ${iptv.password})")
        // Up to 60 s until no node carries the loading description.
        rule.waitUntil(60_000) {
            rule.onAllNodesWithContentDescription("Preparing NorroNix library").fetchSemanticsNodes().isEmpty()
        }
        // The Compose test clock then moves 2 s further before the capture, and waitForIdle lets
        // the resulting frames settle.
        rule.mainClock.advanceTimeBy(2_000)
        rule.waitForIdle()

        val out = File("target/start").apply { mkdirs() }
        // Every window, the activity's first and then any dialog, each drawn at its place on the screen.
        val views = WindowManagerGlobal::class.java.getDeclaredField("mViews").apply { isAccessible = true }
            .get(WindowManagerGlobal.getInstance()) as List<*>
        val screen = rule.activity.window.decorView
        // As large as the activity's decor view; anything drawn beyond its bounds is clipped.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        views.filterIsInstance<View>().forEach { view ->
            val at = IntArray(2).also(view::getLocationOnScreen)
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // PNG is lossless, so the quality value of 100 has no effect on the output.
        File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The unmerged tree reaches every node's own text and description; there is one root per
        // window.
        val roots = rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
        // The postfix ends the last line with a newline too.
        File(out, "screen.txt").writeText(roots.flatMap(::screenText).joinToString("\n", postfix = "\n"))
        println("start: ${File(out, "screen.png").absolutePath} ${bitmap.width}x${bitmap.height}, ${File(out, "screen.txt").absolutePath}")
    }

    /** The screen's texts top to bottom; an image's description stands in brackets. */
    private fun screenText(node: SemanticsNode): List<String> {
        val text = node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        val description = node.config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
        // A node with both text and a description gives only its text. The parent comes before its
        // children, so the lines follow the tree in pre-order.
        return listOfNotNull(text ?: description?.let { "[$it]" }) + node.children.flatMap(::screenText)
    }
}
