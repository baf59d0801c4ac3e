package ai.rentafen.app.desktop

import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.Phase
import ai.rentafen.app.RentafenE2e
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.closeTopLayer

import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

import java.awt.Rectangle
import java.awt.Robot
import java.awt.event.KeyEvent
import java.io.File

import javax.imageio.ImageIO

import kotlin.system.exitProcess

import kotlinx.coroutines.delay

// Names of the fake switches.
internal val FAKE_SWITCHES = setOf(
    "stage", "fee", "agreement", "operator_pay", "flightday",
    "choose", "secure", "signing", "refund", "help", "call")

/**
 * The desktop journey harness: parses the `--key=value` arguments, logs to `log.txt`, collects
 * uncaught exceptions and failed checks into `crashes.txt`, and handles this target's own flow
 * commands and keys.
 */
object E2eDriver {

    /**
     * Arguments not starting with "--" are dropped, and a later repeat of a key wins. The value is
     * everything after the first '=', or "" when there is none: "--e2e-flow=a=b" gives e2e-flow to
     * "a=b", and "--e2e-signin" gives e2e-signin to "".
     */
    fun parse(args: Array<String>): Map<String, String> = args.filter { it.startsWith("--") }.associate {
        it.removePrefix("--").let { v -> v.substringBefore('=') to v.substringAfter('=', "") }
    }

    /**
     * Any text here fails the run. It is written from the uncaught-exception handler on any
     * thread, so every access locks on it.
     */
    private val crashes = StringBuilder()
    private lateinit var dir: File
    /**
     * Keys carry the "rentafen-" prefix. The checks read index 1 as the top edge and indices 2 and
     * 3 as width and height.
     */
    private val boxes = java.util.concurrent.ConcurrentHashMap<String, List<Int>>()

    /**
     * Creates the output directory and records every uncaught exception there in crashes.txt,
     * then hands it on to the previous handler.
     */
    fun installCrashTrap(out: File) {
        out.mkdirs()
        dir = out
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            synchronized(crashes) { crashes.append("[${t.name}] ").append(e.stackTraceToString()).append('\n') }
            // The file is written at once so the trace survives if run never reaches its end.
            // run's final write replaces the file with the whole buffer, which includes these
            // entries.
            File(dir, "crashes.txt").appendText("[${t.name}] ${e.stackTraceToString()}\n")
            prev?.uncaughtException(t, e)
        }
    }

    private fun log(m: String) {
        println("SEQ1-E2E $m")
        // installCrashTrap must run first, since dir is lateinit and throws until set.
        File(dir, "log.txt").appendText("$m\n")
    }

    private fun capture(scope: FrameWindowScope, name: String) {
        val r = scope.window.bounds
        // This grabs that screen rectangle, so anything overlapping the window is in the shot too.
        ImageIO.write(Robot().createScreenCapture(Rectangle(r.x, r.y, r.width, r.height)), "png", File(dir, "$name.png"))
        log("shot $name ${r.width}x${r.height}")
    }

    suspend fun run(
        engine: RentafenEngine,
        scope: FrameWindowScope,
        state: WindowState,
        opt: Map<String, String>,
    ) {
        log("e2e read-only=${net.seq1.kit.ui.E2eReadOnly.enabled} canary-live=${RentafenE2e.canaryLive}")
        try {
            // put the window at the top-left corner of the screen
            state.position = androidx.compose.ui.window.WindowPosition(0.dp, 0.dp)
            scope.window.setLocation(0, 0)
            LayoutProbe.sink = { tag, b -> boxes["rentafen-$tag"] = b }
            LayoutProbe.gone = { tag -> boxes.remove("rentafen-$tag") }
            delay(2500)
            if ("e2e-signin" in opt) {
                // appStep returns Boolean?, so a null (command not owned) also counts as a failed
                // sign-in.
                if (appStep(engine, opt, listOf("signin"), scope) != true) log("FAIL sign-in before the flow")
            }
            // A missing --e2e-flow makes getValue throw, and the catch below records it as a
            // driver failure.
            net.seq1.kit.desktop.E2eFlow(
                scope, state, dir, ::log,
                { msg -> synchronized(crashes) { crashes.append("flow: ").append(msg).append('\n') } },
                { capture(scope, it) },
                { appStep(engine, opt, it, scope) },
                { appKey(engine, it) },
            ).run(File(opt.getValue("e2e-flow")))
        } catch (e: Throwable) {
            synchronized(crashes) { crashes.append("driver: ").append(e.stackTraceToString()).append('\n') }
        }
        val bad = synchronized(crashes) { crashes.isNotEmpty() }
        if (bad) synchronized(crashes) { File(dir, "crashes.txt").writeText(crashes.toString()) }
        log(if (bad) "FAIL uncaught exceptions or failed checks (crashes.txt)" else "PASS")
        // The exit status is 1 whenever anything was recorded. exitProcess never returns.
        exitProcess(if (bad) 1 else 0)
    }

    /**
     * This target's own flow commands: the loopback fake switches, the handoff sign-in, one-time
     * codes, scrolling, and layout checks against the boxes recorded by the layout probe.
     *
     * Returns true/false for a command it owns, null for one it doesn't.
     */
    private suspend fun appStep(
        engine: RentafenEngine,
        opt: Map<String, String>,
        a: List<String>,
        scope: FrameWindowScope,
    ): Boolean? = when (a.first()) {
        // finish the first-run welcome if it's showing; nothing to do past it
        "dismiss-welcome" -> {
            if (engine.state.value.phase == Phase.FIRST_RUN) {
                engine.finishFirstRun(); delay(1500)
            }
            true
        }
        "fake", "fake-stage" -> {
            val b = opt["api"]?.trimEnd('/')
            // The arguments are "fake <switch> <query>" or "fake-stage <query>". "fake-stage x=1"
            // calls <api>/__fake/stage?x=1.
            val ep = if (a[0] == "fake-stage") "stage" else a.getOrElse(1) { "" }
            val q = a.getOrElse(if (a[0] == "fake-stage") 1 else 2) { "" }
            // the fake is reachable on loopback only, and only the listed journey switches may be set
            if (b == null || "e2e-canary-live" in opt ||
                !(b.startsWith("http://127.") || b.startsWith("http://localhost"))
            ) {
                synchronized(crashes) { crashes.append("flow: ${a[0]} is the loopback fake only\n") }; false
            } else if (ep !in FAKE_SWITCHES) {
                synchronized(crashes) { crashes.append("flow: fake $ep is not a journey switch ($FAKE_SWITCHES)\n") }; false
            } else runCatching {
                val conn = java.net.URI("$b/__fake/$ep?$q").toURL().openConnection() as java.net.HttpURLConnection
                val code = conn.responseCode; conn.disconnect()
                code == 200
            }.getOrDefault(false).also {
                if (!it) synchronized(crashes) { crashes.append("flow: the fake refused /__fake/$ep\n") }
                else { engine.refresh(); delay(1000) }
            }
        }
        // sign in with the handoff link: the first non-blank line of the given file
        "signin" -> {
            val link = opt["e2e-handoff-file"]?.takeIf { it.isNotBlank() }?.let { File(it) }
                ?.takeIf { it.isFile }?.readLines()?.firstOrNull { it.isNotBlank() }?.trim()
            if (link == null) {
                synchronized(crashes) { crashes.append("flow: signin needs --e2e-handoff-file with a link in it\n") }; false
            } else { engine.redeem(link); delay(1500); true }
        }
        "type-secret" -> {
            // wait up to n seconds (default 240) for a one-time code to appear in the file, then
            // verify it; the code is never logged and the file is deleted afterwards
            val f = a.getOrNull(1)?.let(::File)
            val wait = a.getOrNull(2)?.toIntOrNull() ?: 240
            var secret: String? = null
            if (f != null) {
                // At most `wait` one-second pauses. Once a line is read, the remaining iterations
                // do nothing. A first line with no letters or digits gives "", which stops the
                // wait and then fails. A wait of zero or less skips straight to the delete.
                repeat(wait) {
                    if (secret == null) if (f.isFile && f.length() > 0)
                        secret = f.readLines().firstOrNull()?.filter { c -> c.isLetterOrDigit() }
                    else delay(1000)
                }
                // The file is deleted whether or not a code arrived.
                f.delete()
            }
            val code = secret
            if (code.isNullOrEmpty()) { synchronized(crashes) { crashes.append("flow: type-secret: no secret arrived\n") }; false }
            else {
                engine.verifyCode(code); secret = null; delay(1500); true
            }
        }
        "scroll" -> { // target window-relative y-percent (default 50: the middle), hover + n notches
            // The arguments are direction, count and y-percent. "scroll down 2 30" sends ten wheel
            // clicks of +1 (down; negative is up) with the pointer at 30% of the window height.
            val s = scope.window.let { w -> val o = w.getLocationOnScreen(); Triple(o.x + w.width / 2, o.y + w.height * (a.getOrNull(3)?.toIntOrNull() ?: 50) / 100, w) }
            val r = Robot(); r.mouseMove(s.first, s.second)
            // n × 5 notches, one every 40 ms
            repeat((a.getOrNull(2)?.toIntOrNull() ?: 1) * 5) { r.mouseWheel(if (a.getOrNull(1) == "down") 1 else -1); delay(40) }
            delay(800); true // let the scroll settle
        }
        "scroll-top" -> { // wheel up 12 times from the upper third of the window, 40 ms apart
            val w = scope.window; val o = w.getLocationOnScreen()
            val r = Robot(); r.mouseMove(o.x + w.width / 2, o.y + w.height / 3)
            // That is 12 × -5 = 60 wheel units in total.
            repeat(12) { r.mouseWheel(-5); delay(40) }
            delay(800); true
        }
        "hscroll" -> { // horizontal scroll: hold SHIFT while wheeling,
            // target y-percent (default 50), n notches
            val w = scope.window; val o = w.getLocationOnScreen()
            val r = Robot(); r.mouseMove(o.x + w.width / 2, o.y + w.height * (a.getOrNull(3)?.toIntOrNull() ?: 50) / 100)
            r.keyPress(KeyEvent.VK_SHIFT)
            try {
                repeat((a.getOrNull(2)?.toIntOrNull() ?: 1) * 5) {
                    r.mouseWheel(if (a.getOrNull(1) == "left") -1 else 1); delay(40)
                }
            } finally { r.keyRelease(KeyEvent.VK_SHIFT) }
            delay(1200); true
        }
        // the tagged box must be at least 44 dp on each side, checked against the layout probe's
        // geometry (dp × the window's scale = physical px)
        "expect-tap-target" -> {
            val tag = a.getOrNull(1)?.takeIf { it.startsWith("rentafen-") }
            // A tag without the prefix returns null, so this command is treated as not handled
            // here.
            if (tag == null) null else {
                val b = boxes[tag]
                val s = scope.window.graphicsConfiguration.defaultTransform.scaleY
                // scaleY applies to both sides. At scale 2.0 the minimum is 88 px, and the 1 px
                // tolerance accepts 87.
                val min = 44 * s
                (b != null && b[2] >= min - 1 && b[3] >= min - 1).also {
                    if (!it) synchronized(crashes) { crashes.append("flow: expect-tap-target: \"$tag\" ${b ?: "not on screen"} is under the ${44} dp target\n") }
                }
            }
        }
        // on a wide rail every option's name must be whole: no clipped-name probes and at least
        // one whole name
        "expect-rail-names-full" -> {
            // Without a wide rail at this size the check passes.
            if (!boxes.containsKey("rentafen-wide-rail")) {
                log("  (no wide rail at this size: expect-rail-names-full n/a)"); true
            } else {
                val clipped = boxes.keys.filter { it.startsWith("rentafen-rail-name-clipped-") }
                val names = boxes.keys.count {
                    it.startsWith("rentafen-rail-name-") && !it.startsWith("rentafen-rail-name-clipped-")
                }
                (boxes.containsKey("rentafen-rail-options") && clipped.isEmpty() && names > 0).also {
                    if (!it) synchronized(crashes) { crashes.append("flow: expect-rail-names-full: rail-options ${boxes["rentafen-rail-options"] ?: "not on screen"}, $names whole names, cut: $clipped\n") }
                }
            }
        }
        // stacking order from the probes' boxes: tag A must end at or above where tag B starts
        "expect-above" -> {
            val ta = a.getOrNull(1) ?: ""
            val tb = a.getOrNull(2) ?: ""
            val ba = boxes[ta]; val bb = boxes[tb]
            (ba != null && bb != null && ba[3] > 0 && ba[1] + ba[3] <= bb[1]).also {
                if (!it) synchronized(crashes) { crashes.append("flow: expect-above: \"$ta\" ${ba ?: "not on screen"} does not end above \"$tb\" ${bb ?: "not on screen"}\n") }
            }
        }
        else -> null
    }

    /** BACK closes the topmost layer; other keys aren't handled here. */
    private fun appKey(engine: RentafenEngine, k: String): Boolean = when (k) {
        "BACK" -> { closeTopLayer(engine); true }
        else -> false
    }
}
