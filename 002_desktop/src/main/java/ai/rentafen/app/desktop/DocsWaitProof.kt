package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.Tab
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.documentsOpen
import net.seq1.kit.ui.ThemeMode

// The frames of the docs-before-choice arc, trips to first run.
internal val DOCS_WAIT_FRAMES = listOf(
    "19w-journey-docs-wait-trips",
    "19x-journey-docs-wait-wallet",
    "19y-journey-docs-wait-first-run",
)

/**
 * Frames of the docs-wait arc with the journey at options:
 * trips -> wallet -> redeem a minted handoff code (first-run screen), each shot in every theme and
 * each checked for documents and money staying hidden.
 */
internal suspend fun documentsWaitProofFrames(
    engine: RentafenEngine,
    srv: FakeRentafenServer,
    fail: (String) -> Unit,
    shot: suspend (String) -> Unit,
) {
    /** Shoots the frame in the current theme, then day and blue light, and leaves the theme at night. */
    suspend fun themed(name: String) {
        shot(name)
        engine.setTheme(ThemeMode.DAY)
        shot("$name-day")
        engine.setTheme(ThemeMode.BLUE)
        shot("$name-blue-light")
        // Every later frame starts its first shot in NIGHT.
        engine.setTheme(ThemeMode.NIGHT)
    }

    /** Fails unless the journey and the wallet both carry money_visible=false and documents stay closed. */
    fun closed(where: String) {
        val s = engine.state.value
        // Comparing with `!= false` makes a missing journey or wallet fail too, not only a true
        // flag.
        if (s.homeJourney?.moneyVisible != false) fail("$where: the journey did not carry money_visible=false at options (${s.homeJourney?.moneyVisible})")
        if (s.tripWallet?.moneyVisible != false) fail("$where: the wallet answer did not carry money_visible=false at options (${s.tripWallet?.moneyVisible})")
        if (documentsOpen(s.homeJourney, s.tripWallet))
            fail("$where: documents drawn before the operator confirms")
    }

    // Close any open layer first, so selectTab is not swallowed and the frames show the tabs.
    engine.closeStepUp()
    engine.closeAccountSheet()
    engine.closeAgent()
    srv.setJourneyStage("options")
    srv.setOptionCount(3)
    // Refresh after setting the server switches so the state holds the options stage with three
    // options.
    engine.refresh()
    engine.loadWallet()
    // Trips: the ladder of options is here and the room is still waiting.
    engine.selectTab(Tab.TRIPS)
    themed(DOCS_WAIT_FRAMES[0])
    closed("Trips")
    engine.selectTab(Tab.WALLET)
    themed(DOCS_WAIT_FRAMES[1])
    closed("Wallet")
    // Redeem a minted handoff code on the first-run screen, then finish it and return to the home tabs.
    val s = srv.mint()
    engine.redeem(s)
    engine.loadWallet()
    themed(DOCS_WAIT_FRAMES[2])
    closed("first run")
    engine.finishFirstRun()
    engine.selectTab(Tab.TRIPS)
}

/**
 * Render-box checks over the per-frame captures: the banned tags of each frame must not be drawn,
 * no tag may move between a frame's theme variants, and the first-run frame must draw check-1.
 */
internal fun docsWaitBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    val banned = mapOf(
        DOCS_WAIT_FRAMES[0] to listOf("pane-doc-rows", "doc-passport-row"),
        DOCS_WAIT_FRAMES[1] to listOf("traveller-grid", "traveller-tile-1", "traveller-tile-2"),
        DOCS_WAIT_FRAMES[2] to listOf("check-2", "check-3"),
    )
    // base / -day / -blue-light are the same engine state under different themes,
    // so any tag that moves across them moved underneath.
    for (base in DOCS_WAIT_FRAMES) {
        val frames = listOf(base, "$base-day", "$base-blue-light").map {
            // The return leaves the whole function, so one missing variant skips the remaining
            // frames and the check-1 check.
            it to (perFrame[it] ?: run { fail("no frame ${it}"); return })
        }
        // Every frame in DOCS_WAIT_FRAMES needs an entry in banned, or this throws.
        for ((n, v) in frames) for (key in banned[base]!!) {
            // A tag counts as drawn only when its fourth box value is above zero.
            v[key]?.let { b -> if (b[3] > 0) fail("$key drawn before the choice in $n: $b") }
        }
        for (tag in frames.flatMap { (_, v) -> v.keys }.toSet()) {
            // A tag absent from some variants is not reported as moved; only differing boxes among
            // those present count.
            val seen = frames.mapNotNull { (n, v) -> v[tag]?.let { n to it } }
            // Boxes are Lists, so equal values collapse in the set; a size above 1 means two
            // variants differ.
            if (seen.map { it.second }.toSet().size > 1)
                moved("$tag (docs wait) ${seen.joinToString { "${it.first}=${it.second}" }}")
        }
    }
    if (perFrame[DOCS_WAIT_FRAMES[2]]?.containsKey("check-1") != true)
        fail("the first run on an options trip did not draw its flight updates row")
}
