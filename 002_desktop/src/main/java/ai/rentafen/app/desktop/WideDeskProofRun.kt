package ai.rentafen.app.desktop

import ai.rentafen.app.AppState
import ai.rentafen.app.DeskEngine
import ai.rentafen.app.DeskMode
import ai.rentafen.app.DeskUi
import ai.rentafen.app.FakeDeskPhone
import ai.rentafen.app.FakeDeskServer
import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.MemoryDeskStore
import ai.rentafen.app.MemorySessionStore
import ai.rentafen.app.OkHttpDeskApi
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.Tab
import ai.rentafen.app.RentafenApp
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.WideLayout
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import net.seq1.kit.desktop.E2eHarness
import net.seq1.kit.ui.Kit
import net.seq1.kit.ui.KitMotion
import net.seq1.kit.ui.ThemeMode

/**
 * The wide desk driven at one window width: the live [DeskEngine] ridden through sign-in,
 * the shift, the card and the call, each desk step captured in night / day / blue light.
 *
 * From the layout probe it asserts, at this width:
 *
 *  - the layout is the one the width promises,
 *  - the desk slot lands inside its pane, with the trips rail beside it (and, at the three
 *    pane, the Ask rentafen pane),
 *  - exactly one chat input per desk frame,
 *  - at the three pane the suggestions are not drawn twice, and the client Trips tab draws
 *    the Where to? card,
 *  - zero movement of the desk blocks across the desk frames.
 */
class WideDeskProofRun(
    private val out: File,
    /** The window width under proof, in dp. */
    private val width: Int = 1376,
    private val height: Int = 1032,
) {
    fun run(): Int {
        out.mkdirs(); val h = E2eHarness(out); h.installCrashTrap()
        val boxes = linkedMapOf<String, List<Int>>()
        val layouts = linkedMapOf<String, Map<String, List<Int>>>()
        // The probe callbacks and the proof coroutine touch the same map, so every read and write
        // goes through its lock; gone removes a tag so snapshots only hold blocks still laid out.
        LayoutProbe.sink = { tag, b -> synchronized(boxes) { boxes[tag] = b } }
        LayoutProbe.gone  = { tag -> synchronized(boxes) { boxes.remove(tag) } }

        val srv = FakeRentafenServer()
        val deskSrv = FakeDeskServer()
        srv.desk = deskSrv; srv.deskGranted = true; srv.deskShift = "scheduled"
        val dir = Files.createTempDirectory("rentafen-wide-desk-proof").toFile()
        Kit.install(DesktopRentafenHost(dir))
        KitMotion.set(true)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val deskApi = OkHttpDeskApi(deskSrv.base)
        // Both engines read the same fixed clock, so every frame is drawn at the same instant.
        val desk = DeskEngine(deskApi, MemoryDeskStore(), scope, { 1_794_474_000_000L }, 60_000L,
            FakeDeskPhone())
        val engine = RentafenEngine(OkHttpRentafenApi(srv.base), MemorySessionStore(), scope,
            "desktop", { 1_794_474_000_000L })
        engine.attachDesk(desk)
        // Start in night; each theme sweep below returns to night.
        engine.setTheme(ThemeMode.NIGHT)

        val expected = WideLayout.of(width.dp)
        var code = 0
        application(exitProcessOnExit = false) {
            val ws = rememberWindowState(position = WindowPosition(0.dp, 0.dp),
                width = width.dp, height = height.dp)
            Window(onCloseRequest = ::exitApplication, state = ws, title = "Rentafen",
                undecorated = true, resizable = false) {
                val win = this
                RentafenApp(engine, ProofPlatform(ProofMic()))
                LaunchedEffect(Unit) {
                    engine.requestCode(srv.deskAgentEmail)
                    engine.verifyCode(srv.emailedCode(srv.deskAgentEmail) ?: "")
                    engine.finishFirstRun()
                    // An agent lands on the desk tab.
                    if ((engine.state.value as AppState).tab != Tab.DESK)
                        fail(h, "the desk agent did not land on the desk tab: ${(engine.state.value as AppState).tab}")
                    awaitUntil(h, "desk opened") {
                        (desk.state.value as DeskUi).mode.let { it != DeskMode.SIGNED_OUT && it != DeskMode.LOADING }
                    }

                    // Each theme sweep records three frames, "<base>-night", "-day" and
                    // "-blue-light", all starting with "d" and so all under the desk checks.
                    themes(engine, boxes, h, win, layouts, "d1-off-shift")
                    desk.startShift()
                    desk.closeDay()
                    awaitUntil(h, "ready") { (desk.state.value as DeskUi).mode == DeskMode.READY }
                    themes(engine, boxes, h, win, layouts, "d2-ready")

                    desk.next()
                    awaitUntil(h, "the card") {
                        (desk.state.value as DeskUi).mode == DeskMode.CARD &&
                            (desk.state.value as DeskUi).card != null
                    }
                    themes(engine, boxes, h, win, layouts, "d3-card")

                    // The dialling card, captured after a shorter settle.
                    desk.call()
                    shot(boxes, h, win, layouts, "d4-dialling", settle = 300)

                    // Tab over to the client Trips view and back to the desk.
                    engine.selectTab(Tab.TRIPS)
                    shot(boxes, h, win, layouts, "c1-client-trips")
                    engine.selectTab(Tab.DESK)
                    shot(boxes, h, win, layouts, "d5-back-to-desk")

                    val layout = (engine.state.value as AppState).layout
                    if (layout != expected)
                        fail(h, "layout $layout at ${width}dp, expected $expected")
                    // The phone layout has no centre pane, so the desk slot is measured against
                    // the shell.
                    val pane = if (expected == WideLayout.PHONE) "shell" else "wide-centre"
                    // Only frames named with a leading "d" are desk frames; "c1-client-trips"
                    // shows the Trips tab and is left out of the desk checks.
                    for ((n, f) in layouts.filterKeys { it.startsWith("d") }) {
                        // fail returns normally, so a frame missing a slot is skipped and the
                        // remaining frames are still checked.
                        val slot = f["desk-tab"] ?: run { fail(h, "no desk tab in $n"); continue }
                        val centre = f[pane] ?: run { fail(h, "no $pane in $n"); continue }
                        // The desk slot must sit inside its pane.
                        if (slot[0] < centre[0] || slot[0] + slot[2] > centre[0] + centre[2] + 1)
                            fail(h, "the desk is outside its pane in $n: $slot vs $centre")
                        if (expected != WideLayout.PHONE && "wide-rail" !in f)
                            fail(h, "no trips rail in $n")
                        if (expected == WideLayout.THREE && "wide-agent" !in f)
                            fail(h, "no Ask rentafen pane in $n")
                        // Every laid-out desk block has a width.
                        for ((tag, b) in f.filterKeys { it.startsWith("desk-") }) {
                            if (b[2] <= 0) {
                                // A box of all zeros is reported for a block that is not drawn, so
                                // only a box with some non-zero value but no width fails.
                                if (b != listOf(0, 0, 0, 0)) fail(h, "$tag has no width in $n: $b")
                            }
                        }
                        // Exactly one drafting surface per desk frame.
                        val inputs = f.keys.count { it.startsWith("chat-input-") }
                        if (inputs != 1) fail(h, "not exactly one chat input in $n: ${f.keys.filter { it.startsWith("chat-input") }}")
                    }
                    // The board must be laid out in at least one frame, of any name.
                    if (layouts.values.none { "desk-who" in it }) fail(h, "the desk board was never laid out")
                    // At the three pane the suggestions must not be on screen both on the Where
                    // to? card and in the Ask rentafen pane; "on screen" means a block laid out
                    // at a real size.
                    for ((n, f) in layouts) {
                        // A missing tag counts as not on screen, the same as an all-zero box.
                        val onScreen = f["where-to-chips"]?.let { it != listOf(0, 0, 0, 0) } ?: false
                        val inPane = f["thread-chips"]?.let { it != listOf(0, 0, 0, 0) } ?: false
                        if (expected == WideLayout.THREE && onScreen && inPane)
                            fail(h, "the suggestions are drawn twice in $n (Where to? card and the Ask rentafen pane)")
                    }
                    // The client Trips tab must draw the Where to? card.
                    val helmFrame = layouts["c1-client-trips"]
                    val helmOnScreen = helmFrame?.get("where-to-chips")?.let { it != listOf(0, 0, 0, 0) } ?: false
                    if (!helmOnScreen)
                        fail(h, "the client Trips tab did not draw the Where to? card")
                    // No movement across the desk frames. The blocks checked are the desk-
                    // and wide- blocks and the chat input, as probed in those frames.
                    val helmTags = layouts.filterKeys { it.startsWith("d") }.values
                        .flatMap { it.keys }
                        .filter { it.startsWith("desk-") || it.startsWith("wide-") || it == "chat-input" }
                        .toSet()
                    // Blocks that open and close on purpose (opening, confirm sheet, day) are
                    // left out.
                    val issues = helmTags.mapNotNull { tag ->
                        val seen = layouts.filterKeys { it.startsWith("d") }
                            .mapNotNull { (n, f) -> f[tag]?.let { n to it } }
                        // Every tag in helmTags came from at least one "d" frame, so seen is never
                        // empty here.
                        val first = seen.first().second
                        if (seen.none { it.second != first }) null
                        else "$tag: ${seen.first().first}=$first vs " +
                            seen.filter { it.second != first }.joinToString { "${it.first}=${it.second}" }
                    }.filterNot { it.startsWith("desk-opening") || it.startsWith("desk-confirm-sheet") || it.startsWith("desk-day") }
                    if (issues.isNotEmpty())
                        fail(h, "layout moved (CLS must be 0):\n${issues.joinToString("\n")}")

                    File(out, "layout.json").writeText(buildString {
                        // Each box is a List<Int>, whose text form "[a, b, c, d]" is already a
                        // JSON array.
                        append("{\n  \"width\": $width, \"height\": $height, \"layout\": \"${expected.wire}\",\n")
                        append("  \"frames\": {\n")
                        append(layouts.entries.joinToString(",\n") { (n, f) ->
                            "    \"$n\": {${f.entries.joinToString(", ") { "\"${it.key}\": ${it.value}" }}}"
                        })
                        append("\n  }\n}\n")
                    })
                    h.log("wide desk @${width}x${height}: ${expected.wire}, ${helmTags.size} probed blocks over ${layouts.size} frames; moved=${issues.size}")

                    // code is set here, inside the window effect; run reads it only after
                    // application returns, and it stays 0 if this line is never reached.
                    code = h.verdict()
                    srv.close(); deskSrv.close()
                    exitApplication()
                }
            }
        }
        return code
    }

    private suspend fun shot(boxes: Map<String, List<Int>>, h: E2eHarness, win: FrameWindowScope,
                            layouts: MutableMap<String, Map<String, List<Int>>>, name: String, settle: Long = 1100) {
        delay(settle)
        // Wait until the probed boxes hold still across 150 ms, at most 40 tries.
        for (i in 0 until 40) {
            // Both snapshots are copies taken under the lock, so the comparison is against a
            // frozen map rather than the live one.
            val before = synchronized(boxes) { LinkedHashMap(boxes) }
            delay(150)
            if (before == synchronized(boxes) { LinkedHashMap(boxes) }) break
        }
        h.capture(win, name)
        // The frame keeps its own copy, so later probe updates do not change frames already
        // recorded.
        synchronized(boxes) { layouts[name] = LinkedHashMap(boxes) }
    }

    private suspend fun themes(engine: RentafenEngine, boxes: Map<String, List<Int>>, h: E2eHarness,
                               win: FrameWindowScope, layouts: MutableMap<String, Map<String, List<Int>>>, base: String) {
        shot(boxes, h, win, layouts, "$base-night")
        engine.setTheme(ThemeMode.DAY)
        shot(boxes, h, win, layouts, "$base-day")
        engine.setTheme(ThemeMode.BLUE)
        shot(boxes, h, win, layouts, "$base-blue-light")
        // Back to night for the next step.
        engine.setTheme(ThemeMode.NIGHT)
    }

    private suspend fun awaitUntil(h: E2eHarness, name: String, cond: () -> Boolean) {
        // Up to 60 × 150 ms = 9 s; on timeout the failure is recorded and the run goes on to the
        // next step.
        repeat(60) { if (cond()) return; delay(150) }
        fail(h, "$name never reached")
    }

    private fun fail(h: E2eHarness, msg: String) { h.log("FAIL $msg"); h.fail(msg) }
}
