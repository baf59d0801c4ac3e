// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.desktop

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import java.io.File
import kotlinx.coroutines.delay

/**
 * Runs a flow file in the live window, one command a line (words split on blanks; blank lines and
 * `#` comments skipped):
 * - `wait MS` pauses;
 * - `capture NAME` takes a shot through [capture] (`NAME.png` in [dir]);
 * - `key NAME` hands the key to [key] (e.g. `key BACK`);
 * - `resize W H` sets the window size in dp;
 * - `log TEXT` writes TEXT to the log;
 * - `expect-shot NAME` checks that `NAME.png` was written;
 * - `expect-title TEXT` checks that the window title contains TEXT.
 * Any other command goes to [step]: true passes, false fails, null is an unknown command (fails).
 */
class E2eFlow(
    private val scope: FrameWindowScope,
    private val state: WindowState,
    private val dir: File,
    private val log: (String) -> Unit,
    private val fail: (String) -> Unit,
    private val capture: (String) -> Unit,
    private val step: suspend (List<String>) -> Boolean?,
    private val key: (String) -> Boolean,
) {
    suspend fun run(flow: File) {
        flow.readLines().forEachIndexed { i, raw ->
            val line = raw.trim()
            if (line.isEmpty() || line.startsWith("#")) return@forEachIndexed
            val a = line.split(Regex("\\s+"))
            val where = "${flow.name}:${i + 1} \"$line\""
            log("> $line")
            val ok: Boolean? = when (a[0]) {
                "wait" -> a.getOrNull(1)?.toLongOrNull()?.let { delay(it); true }
                "capture" -> a.getOrNull(1)?.let { capture(it); true }
                "key" -> a.getOrNull(1)?.let { key(it) }
                "resize" -> {
                    val w = a.getOrNull(1)?.toIntOrNull(); val h = a.getOrNull(2)?.toIntOrNull()
                    if (w == null || h == null) null else { state.size = DpSize(w.dp, h.dp); delay(500); true }
                }
                "log" -> { log(line.removePrefix("log").trim()); true }
                "expect-shot" -> a.getOrNull(1)?.let { File(dir, "$it.png").isFile }
                "expect-title" -> scope.window.title.contains(line.removePrefix("expect-title").trim())
                else -> step(a)
            }
            when (ok) {
                true -> Unit
                false -> fail("$where failed")
                null -> fail("$where: unknown command or missing argument")
            }
        }
        log("flow ${flow.name} done")
    }
}
