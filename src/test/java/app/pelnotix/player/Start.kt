/*
 * Builds one launch Intent from the start.args options, starts the app through Host, then advances
 * the clock one second at a time and prints the player's state. After that it prints Share and
 * Practice logs and all errors, every text and content description on screen, and, under native
 * graphics, a PNG screenshot. Host.stop runs last.
 */
package app.pelnotix.player

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.util.Log
import android.view.View
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * Not a test: the app's start under Robolectric, its host here. tools/start.sh runs it with
 * `-Dstart.args` holding `[--seconds N] [--view FILE] [--send FILE] [--hub] [--es KEY VALUE]...`,
 * one argument a line.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun run() {
        // A missing property gives an empty list, and blank lines are dropped. Each option takes
        // its values with args.next(), so an option left at the end without its value throws
        // NoSuchElementException.
        val args = System.getProperty("start.args", "").split('\n').filter { it.isNotBlank() }.iterator()
        val intent = Intent(Intent.ACTION_MAIN)
        var seconds = 5
        // For example, the lines --seconds, 3 and --hub run three seconds with openHub set. A
        // later --view or --send replaces the action set by an earlier one.
        while (args.hasNext()) when (val a = args.next()) {
            "--seconds" -> seconds = args.next().toInt()
            "--view" -> intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(File(args.next()).absoluteFile))
            "--send" -> intent.setAction(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(File(args.next()).absoluteFile))
            "--hub" -> intent.putExtra("openHub", true)
            "--es" -> intent.putExtra(args.next(), args.next())
            else -> error("unknown option $a")
        }
        Host.start(intent)
        // Takes the player of the running service's first session; this throws if Host has no
        // service.
        val player = Host.service!!.get().sessions.first().player
        repeat(seconds) {
            // Advances the app 1,000 ms per printed line, numbered from 1 s.
            Host.run(1_000)
            println("[${it + 1} s] ${player.currentMediaItem?.mediaMetadata?.title ?: "-"} " +
                "playing=${player.isPlaying} position=${player.currentPosition} duration=${player.duration}")
        }
        // Keeps every Share and Practice line plus errors from any tag, with the throwable
        // appended when there is one.
        ShadowLog.getLogs().filter { it.tag in setOf("Share", "Practice") || it.type >= Log.ERROR }
            .forEach { println("log ${it.tag}: ${it.msg}" + (it.throwable?.let { t -> " $t" } ?: "")) }
        // texts walks each root's semantics tree depth-first, listing a parent's strings before
        // its children's.
        println("screen: " + compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { texts(it) }.joinToString(" | "))
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) screenshot()
        Host.stop()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap { texts(it) }

    private fun screenshot() {
        // Reads WindowManagerGlobal's private mViews list by reflection. The first view sets the
        // bitmap size, and every window is drawn in list order at its on-screen offset, so later
        // windows cover earlier ones.
        val views: List<View> = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews")
        val root = views.first()
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        for (view in views) {
            val at = IntArray(2).also { view.getLocationOnScreen(it) }
            canvas.save()
            canvas.translate(at[0].toFloat(), at[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        // The path is relative to the working directory.
        val file = File("target/screen.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
    }
}
