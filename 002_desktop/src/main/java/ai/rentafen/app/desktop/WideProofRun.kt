package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.LayoutProbe
import ai.rentafen.app.MemorySessionStore
import ai.rentafen.app.OkHttpRentafenApi
import ai.rentafen.app.TripFilter
import ai.rentafen.app.TripPane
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
 * Screenshots the app at one window size into [out], across the trip screens and the theme
 * matrix (night, day, blue), and fails when a probed block moves between frames or a pane is
 * missing for the expected layout. The probed boxes of every frame are written to layout.json.
 */
class WideProofRun(
    private val out: File,
    private val width: Int = 1600,
    private val height: Int = 960,
) {
    fun run(): Int {
        out.mkdirs()
        val h = E2eHarness(out).also { it.installCrashTrap() }
        val boxes = LinkedHashMap<String, List<Int>>()
        val perFrame = LinkedHashMap<String, Map<String, List<Int>>>()
        // Every read and write of boxes takes the same lock, because the probe updates it while
        // shot copies it.
        LayoutProbe.sink = { tag, b -> synchronized(boxes) { boxes[tag] = b } }
        LayoutProbe.gone = { tag -> synchronized(boxes) { boxes.remove(tag) } }

        val server = FakeRentafenServer().apply {
            setJourneyStage("options")
            setOptionCount(3)
            setSecondTripStage("closed")
        }
        Kit.install(DesktopRentafenHost(Files.createTempDirectory("rentafen-wide-proof").toFile()))
        KitMotion.set(true)
        val engine = RentafenEngine(
            OkHttpRentafenApi(server.base), MemorySessionStore(),
            CoroutineScope(SupervisorJob() + Dispatchers.Default),
            "desktop", { 1_794_355_200_000L },
        )
        engine.setTheme(ThemeMode.NIGHT)
        // The expected layout depends on the window width alone.
        val expected = WideLayout.of(width.dp)

        var code = 0
        application(exitProcessOnExit = false) {
            val state = rememberWindowState(
                position = WindowPosition(0.dp, 0.dp),
                width = width.dp,
                height = height.dp,
            )
            Window(
                onCloseRequest = ::exitApplication,
                state = state,
                title = "Rentafen",
                undecorated = true,
                resizable = false,
            ) {
                RentafenApp(engine, ProofPlatform(ProofMic()))
                LaunchedEffect(Unit) {
                    engine.redeem(server.mint())

                    // The first-run screen must stay within the page measure.
                    shot(boxes, h, this@Window, perFrame, "w0-first-run")
                    val paired = perFrame["w0-first-run"]?.get("page-measure")
                    paired?.let {
                        // Index 2 of a box is its width; boxes are x, y, width, height.
                        if (it[2] > 721) h.fail("the first-run screen is wider than the page measure: $it")
                    } ?: h.fail("no page measure on the first-run screen")
                    // The first-run frame is dropped so the rail, pane, dock and same-box checks
                    // below never see it.
                    synchronized(boxes) { perFrame.remove("w0-first-run") }

                    // Shortlist: the options, the option detail and the comparison grid.
                    engine.finishFirstRun()
                    engine.refresh()
                    engine.selectPane(TripPane.OPTIONS)
                    themes(engine, boxes, h, this@Window, perFrame, "w1-trip-options")

                    val id = engine.state.value.tripOptions?.options?.firstOrNull()?.id
                    if (id == null) h.fail("no options drawn") else {
                        engine.openOptionDetail(id)
                        shot(boxes, h, this@Window, perFrame, "w2-option-detail")
                        engine.closeOptionDetail()
                    }

                    engine.openCompare()
                    themes(engine, boxes, h, this@Window, perFrame, "w3-compare")
                    engine.closeCompare()

                    // The agent's thread.
                    engine.openAgent()
                    engine.loadMessages()
                    shot(boxes, h, this@Window, perFrame, "w4-thread")
                    engine.closeAgent()

                    // A new option arrives through the options-changed signal and must be marked
                    // as just in.
                    engine.selectPane(TripPane.OPTIONS)
                    shot(boxes, h, this@Window, perFrame, "w5-before-arrival")
                    server.setOptionCount(4)
                    // A false return means the trip was not re-read after the option count went
                    // from 3 to 4.
                    if (!engine.pollOptionsSignal()) h.fail("the options-changed signal did not re-read the trip")
                    themes(engine, boxes, h, this@Window, perFrame, "w6-just-in")

                    // Every trip filter, with the trips it shows, across the themes.
                    val shown = TripFilter.entries.associateWith { f ->
                        engine.setTripFilter(f)
                        // The ids are read before the theme shots for this filter.
                        engine.tripsShown().map { it.id }.also {
                            themes(engine, boxes, h, this@Window, perFrame, "w7-filter-${f.wire}")
                        }
                    }
                    // Filters run in entries order; ALL is restored afterwards.
                    engine.setTripFilter(TripFilter.ALL)

                    // The promises, checked against the state and against the probed boxes.
                    val s = engine.state.value
                    if (s.layout != expected) h.fail(
                        "layout ${s.layout} at ${width}dp, expected $expected (kit breakWide/breakTri)"
                    )
                    val last = s.tripOptions?.options?.lastOrNull()
                    // The arrived option is expected last in the list.
                    if (last?.justIn != true) h.fail("the arrived option is not marked Just in: $last")

                    // Upcoming and past together hold exactly the trips shown under all.
                    val all = shown[TripFilter.ALL] ?: emptyList()
                    val up = shown[TripFilter.UPCOMING] ?: emptyList()
                    val past = shown[TripFilter.PAST] ?: emptyList()
                    // Sorting makes the check ignore order but not duplicates. Requiring two trips
                    // and both halves non-empty means a filter that hides everything cannot pass.
                    if (all.size < 2 || up.isEmpty() || past.isEmpty() || (up + past).sorted() != all.sorted()) {
                        h.fail("the trip filter did not split the trips: all=$all upcoming=$up past=$past")
                    }
                    // ...and the filter row is in every frame that has a trips rail.
                    if (expected != WideLayout.PHONE) perFrame.filterKeys { it.startsWith("w") }.forEach { (n, p) ->
                        if ("rail-filter" !in p) h.fail("no trip filter row in $n")
                    }

                    // Three panes mean the agent pane; two do not have one. The dock stays inside
                    // its pane.
                    for ((n, p) in perFrame) {
                        if (expected != WideLayout.PHONE && "wide-rail" !in p) h.fail("no trips rail in $n")
                        if (expected == WideLayout.THREE && "wide-agent" !in p) h.fail("no Ask rentafen pane in $n")
                        if (expected == WideLayout.TWO && "wide-agent" in p) h.fail("an Ask rentafen pane in two panes in $n")
                        val docks = p.keys.count { it.startsWith("chat-input-") }
                        if (docks != 1) h.fail("not exactly one chat input in $n: ${p.keys.filter { it.startsWith("chat-input") }}")
                        val dock = p["chat-input"]
                        val pane = p[if (expected == WideLayout.THREE) "wide-agent" else "wide-centre"]
                        if (dock != null && pane != null &&
                            (dock[0] < pane[0] || dock[0] + dock[2] > pane[0] + pane[2] + 1)
                        ) h.fail("the dock is outside its pane in $n: $dock vs $pane")
                    }

                    // The rail must draw the shortlist in the just-in frames.
                    if (expected != WideLayout.PHONE) {
                        val woven = perFrame.keys.filter { it.startsWith("w6-") }
                        if (woven.none { perFrame[it]?.containsKey("rail-options") == true }) {
                            h.fail("the rail never drew the shortlist")
                        }
                    }

                    // Layout: blocks that grow with their content must keep their origin and width;
                    // every other block must keep its box across all frames, unless it only
                    // followed the options pane.
                    val growing = setOf("rail-options", "pane-body", "options-pane", "options-list")
                    val tags = perFrame.values.flatMap { it.keys }.toSet()
                    val mismatches = tags.mapNotNull { tag ->
                        val got = perFrame.mapNotNull { (n, p) -> p[tag]?.let { n to it } }
                        // Tags come from perFrame itself, so got is never empty. The first frame
                        // holding the tag is the reference.
                        val (n0, v0) = got.first()
                        val bad = got.filter { (n, v) ->
                            if (tag in growing) v[0] != v0[0] || v[1] != v0[1] || v[2] != v0[2]
                            else !(v == v0 || follows(perFrame, n0, v0, n, v))
                        }
                        if (bad.isEmpty()) null else "$tag: $n0=$v0 vs ${bad.joinToString { "${it.first}=${it.second}" }}"
                    }
                    // Blocks of the sheets, the comparison grid and the thread are not held to this.
                    val moved = mismatches.filterNot { m -> listOf(
                        "sheet", "option-detail", "compare", "grid", "messages", "thread",
                    ).any { m.startsWith(it) } }
                    if (moved.isNotEmpty()) h.fail("layout moved (CLS must be 0):\n${moved.joinToString("\n")}")

                    File(out, "layout.json").writeText(buildString {
                        append("{\n  \"width\": $width, \"height\": $height, \"layout\": \"${expected.wire}\",\n")
                        append("  \"frames\": {\n")
                        append(perFrame.entries.joinToString(",\n") { (n, p) ->
                            "    \"$n\": {" + p.entries.joinToString(", ") { "\"${it.key}\": ${it.value}" } + "}"
                        })
                        append("\n  }\n}\n")
                    })
                    h.log(
                        "wide @${width}x${height}: ${expected.wire}, ${tags.size} probed blocks over ${perFrame.size} frames; moved=${moved.size}"
                    )
                    code = h.verdict()
                    server.close()
                    exitApplication()
                }
            }
        }
        // application returns only after exitApplication, so code by then holds the verdict.
        return code
    }

    /**
     * Waits [settle] ms, then until two reads of the probed boxes 150 ms apart agree (at most 40
     * tries), captures the window and records the boxes under [name].
     */
    private suspend fun shot(
        boxes: LinkedHashMap<String, List<Int>>,
        h: E2eHarness,
        scope: FrameWindowScope,
        perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
        name: String,
        settle: Long = 1_100,
    ) {
        delay(settle)

        var tries = 0
        // The wait is bounded: at most 40 × 150 ms = 6 s after the settle delay. The window is
        // captured even if the boxes never agree.
        while (tries < 40) {
            // The snapshots are copied under the lock, so the comparison is between two fixed maps
            // and not one map changing under it.
            val before = synchronized(boxes) { LinkedHashMap(boxes) }
            delay(150)
            val after = synchronized(boxes) { LinkedHashMap(boxes) }
            if (before == after) break
            tries++
        }

        h.capture(scope, name)
        synchronized(boxes) {
            // A copy, so later probe updates cannot change a frame already recorded.
            perFrame[name] = LinkedHashMap(boxes)
        }
    }

    /**
     * Captures the current screen in the night, day and blue themes, then returns to night.
     */
    private suspend fun themes(
        engine: RentafenEngine,
        boxes: LinkedHashMap<String, List<Int>>,
        h: E2eHarness, scope: FrameWindowScope,
        perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
        base: String,
    ) {
        shot(boxes, h, scope, perFrame, "$base-night")
        engine.setTheme(ThemeMode.DAY)
        shot(boxes, h, scope, perFrame, "$base-day")
        engine.setTheme(ThemeMode.BLUE)
        shot(boxes, h, scope, perFrame, "$base-blue-light")
        // Night is restored so the next screen starts from the same theme as the first shot.
        engine.setTheme(ThemeMode.NIGHT)
    }

    /**
     * Whether block [b] in frame [n] differs from [ref] in [refFrame] only because it follows the
     * options pane: it lies below the pane's header, keeps its x and width and moved down by as
     * much as the pane grew. A block pushed to the bottom of the window may be shorter, and one
     * pushed past it may be gone (all zeros).
     */
    private fun follows(
        perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
        refFrame: String, ref: List<Int>,
        n: String, b: List<Int>,
    ): Boolean {
        // options-pane is preferred and options-list is the fallback. Without either box in both
        // frames, nothing counts as following.
        val a0 = perFrame[refFrame]?.let { it["options-pane"] ?: it["options-list"] } ?: return false
        val a = perFrame[n]?.let { it["options-pane"] ?: it["options-list"] } ?: return false
        // The block must start at or below the bottom of the options box in the reference frame,
        // and the options box must keep its top.
        val heads = ref[1] >= a0[1] + a0[3] && a[1] == a0[1] // below the pane's header, same pane top
        // For example, a pane growing from 300 to 420 gives delta 120, so a block at y 500 must
        // now be at y 620.
        val delta = a[3] - a0[3]                              // how much the pane grew
        val onThePane = b[0] == ref[0] && b[2] == ref[2] &&
            (if (b[1] + b[3] >= height - 1) b[3] <= ref[3] else b[3] == ref[3]) &&
            b[1] == ref[1] + delta
        // Pushed past the bottom of the window, the block is no longer laid out.
        val gone = b == listOf(0, 0, 0, 0) && ref[1] + delta >= height
        return heads && (onThePane || gone)
    }
}
