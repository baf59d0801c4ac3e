package ai.rentafen.app.desktop

import ai.rentafen.app.RentafenEngine
import androidx.compose.ui.window.FrameWindowScope
import net.seq1.kit.desktop.E2eHarness
import net.seq1.kit.ui.ThemeMode

// ── themed screenshot sequences ──────────────────────────────────────────────
// Each captures the frame under the current theme, then re-captures it in day and blue-light,
// and leaves the engine in night.
private suspend fun declineProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    // Because this sequence ends in night, the next sequence's bare shot is also taken in night
    // unless the theme changes in between.
    engine.setTheme(ThemeMode.NIGHT)
}

private suspend fun changeRequestProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

private suspend fun optionsModeProofFramesThemed(shot: suspend (String) -> Unit, engine: RentafenEngine, n: String) {
    shot(n)
    engine.setTheme(ThemeMode.DAY); shot("$n-day")
    engine.setTheme(ThemeMode.BLUE); shot("$n-blue-light")
    engine.setTheme(ThemeMode.NIGHT)
}

// "key=value" for the proof summaries.
private fun Pair<*, *>.formatBox(): String = "$first=$second"

private fun Pair<*, *>.formatBox2(): String = "$first=$second"

private fun chooseProofFramesFail(fail: (String) -> Unit, msg: String): Unit = fail(msg)

private fun Pair<*, *>.chooseBox(): String = "$first=$second"

private fun Pair<*, *>.chooseBox2(): String = "$first=$second"

private fun Pair<*, *>.optionsModeBox(): String = "$first=$second"

private fun Map.Entry<*, *>.changeBoxEntry(): String = "$key=$value"

// Captures the frame and records a copy of the current boxes under the frame's name.
private fun tripSwitchProofGrab(
    harness: E2eHarness,
    window: FrameWindowScope,
    change3Snapshots: Map<String, List<Int>>,
    change3Last: MutableMap<String, Map<String, List<Int>>>,
    name: String,
) {
    // The snapshot is taken after the capture returns, and it is stored under the same name as the
    // image.
    harness.capture(window, name)
    // Copying under the map's own lock keeps the copy whole against writers that lock the same
    // map. LinkedHashMap keeps the entry order, but the inner lists are shared with the live map,
    // not copied.
    synchronized(change3Snapshots) {
        change3Last[name] = LinkedHashMap(change3Snapshots)
    }
}

// 22d through 22i.
private fun twentyTwoDToIName(n: String): Boolean = n.matches(Regex("22[d-i].*"))

// 22c-* (bare or suffixed).
private fun twentyTwoCName(n: String): Boolean = n.startsWith("22c")

// 22f through 22i.
private fun twentyTwoFToIName(n: String): Boolean = n.matches(Regex("22[f-i].*"))

// 22d and 22e.
private fun twentyTwoDEName(n: String): Boolean = n.matches(Regex("22[de].*"))
