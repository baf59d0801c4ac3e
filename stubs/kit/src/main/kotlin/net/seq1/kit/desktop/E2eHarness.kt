// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Rectangle
import java.awt.Robot
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/**
 * A proof run's record under [out]: log.txt, crashes.txt (failed checks and uncaught exceptions)
 * and one PNG per [capture]. [verdict] is 0 when nothing failed, else 1.
 */
class E2eHarness(private val out: File) {
    private val failures = mutableListOf<String>()

    init {
        out.mkdirs()
        File(out, "log.txt").writeText("")
        File(out, "crashes.txt").delete()
    }

    /** Records every uncaught exception as a failure, then hands it on. */
    fun installCrashTrap() {
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            fail("uncaught on ${t.name}: ${e.stackTraceToString()}")
            prev?.uncaughtException(t, e)
        }
    }

    fun log(msg: String) = synchronized(this) {
        println("SEQ1-E2E $msg")
        File(out, "log.txt").appendText("$msg\n")
    }

    fun fail(msg: String) {
        synchronized(this) {
            failures += msg
            File(out, "crashes.txt").appendText("$msg\n")
        }
        log("FAIL $msg")
    }

    /** Writes the window as `<name>.png`: the screen under it, or its own painting when the screen can't be read. */
    fun capture(window: FrameWindowScope, name: String) {
        val w = window.window
        val img = runCatching {
            val p = w.locationOnScreen
            Robot().createScreenCapture(Rectangle(p.x, p.y, w.width, w.height))
        }.getOrElse {
            BufferedImage(maxOf(1, w.width), maxOf(1, w.height), BufferedImage.TYPE_INT_RGB).also { b ->
                val g = b.createGraphics(); try { w.paint(g) } finally { g.dispose() }
            }
        }
        runCatching { ImageIO.write(img, "png", File(out, "$name.png")) }
            .onSuccess { log("shot $name ${img.width}x${img.height}") }
            .onFailure { fail("shot $name not written: $it") }
    }

    fun verdict(): Int {
        val n = synchronized(this) { failures.size }
        log(if (n == 0) "PASS" else "FAIL $n failed check(s) (crashes.txt)")
        return if (n == 0) 0 else 1
    }
}
