package ai.rentafen.app.desktop

import ai.rentafen.app.DocOutcome
import ai.rentafen.app.PdfSeam
import ai.rentafen.app.RentafenEngine
import ai.rentafen.app.documentActionFor
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import net.seq1.kit.ui.ThemeMode

private suspend fun clientCallProofFramesThemed(
    names: MutableList<String>,
    shot: suspend (String) -> Unit,
    engine: RentafenEngine,
    name: String,
) {
    // Names are recorded before the shots, in the order they are taken.
    names += listOf(name, "$name-day", "$name-blue-light")
    shot(name)
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light")
    // Leaves the engine on NIGHT for whatever follows.
    engine.setTheme(ThemeMode.NIGHT)
}

// Polls `ok` every 100ms, giving up after 60 waits.
private suspend fun clientCallProofFramesUntil(ok: () -> Boolean) {
    var i = 0
    // Returns after about 6s even if ok is still false; the caller gets no signal.
    while (!ok() && i < 60) {
        delay(100)
        i++
    }
}

private suspend fun u10ProofFramesThemed(
    shot: suspend (String) -> Unit,
    engine: RentafenEngine,
    name: String,
) {
    shot(name)
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day")
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

/**
 * Box of `tag` with the heights of the eased boxes above it taken off its top.
 * A box that reaches the bottom of the content loses its height entry.
 */
fun rhythmFree(frame: Map<String, List<Int>>, tag: String): List<Int>? {
    if (tag in RHYTHM_EASED) return null
    val b = frame[tag] ?: return null
    val clearEasing = RHYTHM_EASED
        .mapNotNull { e -> frame[e]?.takeIf { it[3] > 0 && b[3] > 0 && b[1] >= it[1] + it[3] } }
        .sumOf { it[3] }
    // Without a content box nothing reaches the bottom, so the height is always kept.
    val contentBottom = frame["content"]?.let { it[1] + it[3] } ?: Int.MAX_VALUE
    val easing = b[3] > 0 && b[1] + b[3] >= contentBottom
    return if (easing) {
        listOf(
            b[0],
            b[1] - clearEasing,
            b[2],
        )
    } else {
        listOf(
            b[0],
            b[1] - clearEasing,
            b[2],
            b[3],
        )
    }
}

private fun checkClientCallFramesLambda2(entry: Map.Entry<*, *>): String = "${entry.key}=${entry.value}"

private fun threadEndChecksBottom(b: List<Int>): Int = b[1] + b[3]

private suspend fun documentViewerProofThemes(
    engine: RentafenEngine,
    shot: suspend (name: String, dwellMs: Long) -> Unit,
    name: String,
) {
    engine.setTheme(ThemeMode.DAY)
    shot("$name-day", 1400)
    engine.setTheme(ThemeMode.BLUE)
    shot("$name-blue-light", 1400)
    engine.setTheme(ThemeMode.NIGHT)
}

/**
 * One document action, awaited until the document's outcome changes;
 * yields null if no new outcome arrives within the timeout.
 */
private suspend fun documentViewerProofAct(
    engine: RentafenEngine,
    pdf: PdfSeam,
    action: String,
): DocOutcome? {
    // Read before the action so that an outcome it produces counts as new.
    val before = engine.state.value.document?.lastOutcome
    documentActionFor(engine, pdf, action)
    return withTimeoutOrNull(20_000) {
        // Compares by identity, so a new outcome equal to the old one still ends the wait; polled
        // every 50ms.
        while (engine.state.value.document?.lastOutcome === before) delay(50)
        engine.state.value.document?.lastOutcome
    }
}
