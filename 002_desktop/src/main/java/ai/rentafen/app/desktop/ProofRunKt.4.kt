@file:JvmName("ProofRunKt")

package ai.rentafen.app.desktop

import ai.rentafen.app.FakeRentafenServer
import ai.rentafen.app.RentafenEngine

// Option-mode proof steps: drive the engine through the options journey, then check the drawn boxes.
suspend fun optionsModeProofFrames(engine: RentafenEngine, srv: FakeRentafenServer, shot: suspend (String) -> Unit) {
    srv.setJourneyStage("options"); srv.setOptionCount(3)
    engine.refresh()
    engine.loadOptions()
    optionsModeProofFramesThemed(shot, engine, "19o-journey-options-mode")
    for (answer in arrayOf("checking", "confirmed", "price_changed", "not_available", "conditions_changed")) {
        srv.setJourneyStage("chosen"); srv.setOperatorAnswer(answer)
        engine.refresh(); engine.loadOptions()
        // Underscores become hyphens in frame names, e.g. "price_changed" gives
        // "19p-journey-options-answer-price-changed".
        optionsModeProofFramesThemed(shot, engine, "19p-journey-options-answer-${answer.replace('_', '-')}")
    }
    // Puts the fake server back to the shortlist stage with "checking" and three options, so
    // nothing after this inherits the last answer.
    srv.setJourneyStage("options"); srv.setOperatorAnswer("checking"); srv.setOptionCount(3)
    engine.refresh(); engine.loadOptions()
}

// Checks the options-mode frames: every tag is laid out and is reported when it moves while its rhythm-free
// layout moves too, the shortlist frames draw the pick card and chips and no old block, and every answer
// frame draws the answer slot.
fun optionsModeBoxes(perFrame: Map<String, Map<String, List<Int>>>, fail: (String) -> Unit, moved: (String) -> Unit) {
    val modeFrames = perFrame.keys.filter { it.startsWith("19o-") || it.startsWith("19p-") }
    // Eighteen is six captures (one shortlist, five answers) times three themes.
    if (modeFrames.size < 18) fail("options mode: expected 18 frames (shortlist + 5 answers, three themes), saw ${modeFrames.size}")
    for (tag in listOf("options-header", "options-next", "options-sub", "options-lead")) {
        val drawn = modeFrames.map { it to perFrame[it]?.get(tag) }
        val free = modeFrames.map { perFrame[it]?.let { rhythmFree(it, tag) } }
        // A tag missing from any frame fails and skips the move check for that tag.
        if (drawn.any { it.second == null }) { fail("options mode: $tag not laid out in ${drawn.filter { it.second == null }.map { it.first }}"); continue }
        // A move is reported only when the drawn boxes differ and the rhythm-free layout differs
        // too.
        if (drawn.map { it.second }.toSet().size > 1 && free.toSet().size > 1)
            // Prints each box's second and third values as "AxB".
            moved("options mode $tag ${drawn.joinToString { (n, b) -> "$n=${b?.drop(1)?.first()}x${b?.drop(1)?.get(1)}" }}")
    }
    for (f in modeFrames.filter { it.startsWith("19o-") }) {
        if (perFrame[f]?.containsKey("options-pick-card") != true) fail("options mode: our pick card not drawn in $f")
        if (perFrame[f]?.containsKey("options-chips") != true) fail("options mode: the chips over the dock not drawn in $f")
        // None of the older blocks may still be drawn: route band, turn line, panes or stage card.
        perFrame[f]?.keys?.let { keys ->
            val stale = setOf("route-band", "turn-line", "panes", "stage-card")
            if (keys.any { it in stale }) fail("options mode: an old block is still drawn in $f: ${keys.filter { it in stale }}")
        }
    }
    for (f in modeFrames.filter { it.startsWith("19p-") }) {
        // Every answer frame draws the answer slot.
        if (perFrame[f]?.containsKey("options-answer") != true) fail("options mode: the answer slot not drawn in $f")
    }
}
