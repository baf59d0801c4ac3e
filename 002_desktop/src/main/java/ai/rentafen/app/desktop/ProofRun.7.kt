package ai.rentafen.app.desktop

import ai.rentafen.app.AppState
import ai.rentafen.app.BackLayer
import ai.rentafen.app.closeTopLayer
import ai.rentafen.app.topLayer
import ai.rentafen.app.RentafenEngine
import androidx.compose.ui.window.FrameWindowScope
import kotlinx.coroutines.delay
import net.seq1.kit.desktop.E2eHarness

fun chooseBoxes(
  perFrame: Map<String, Map<String, List<Int>>>,
  fail: (String) -> Unit,
  moved: (String) -> Unit,
) {
  // The choose sheet card must be laid out in every sheet frame, on the same box.
  val sheetFrames = listOf("20a-journey-choose-sheet",
    "20a2-journey-choose-sheet-day",
    "20a3-journey-choose-sheet-blue-light",
    "20b-journey-choose-refused")
  val sheetBoxes = sheetFrames.map { it to perFrame[it]?.get("choose-sheet-card") }
  if (sheetBoxes.any { it.second == null }) {
    fail("the choose sheet was never laid out: $sheetBoxes")
  } else if (sheetBoxes.map { it.second }.toSet().size > 1) {
    // Each box is read as [x, y, width, height]; the null check above keeps the `!!` from
    // throwing.
    moved("choose-sheet-card " + sheetBoxes.joinToString {
      "${it.first}@${it.second!![0]}x${it.second!![1]} size ${it.second!![2]}x${it.second!![3]}"
    })
  }
  declineBoxes(perFrame, fail, moved)
  optionsModeBoxes(perFrame, fail, moved)
  // The options lead must hold the same box in every choose frame.
  val liveBoxes = listOf("19i-journey-back-on-options",
    "20c-journey-choose-before",
    "20d-journey-choose-checking",
    "20d2-journey-choose-checking-day",
    "20d3-journey-choose-checking-blue-light",
    "20e-journey-choose-undone"
  ).map { it to perFrame[it]?.get("options-lead") }
  if (liveBoxes.any { it.second == null }) {
    fail("the stage card was not laid out in every choose frame: $liveBoxes")
  } else if (liveBoxes.map { it.second }.toSet().size > 1) {
    moved("stage-card around Choose " + liveBoxes.joinToString {
      "${it.first}@${it.second!![0]}x${it.second!![1]} size ${it.second!![2]}x${it.second!![3]}"
    })
  }
}

// Scanning from the open traveller form puts the scan screen on top; Back must leave the form open.
suspend fun travellerFormScanOnTop(engine: RentafenEngine, cam: ProofCamera, shot: suspend (String, Long) -> Unit, fail: (String) -> Unit) {
  engine.scanFromForm(cam.access())
  shot("12t0d-traveller-form-scan-on-top", 1100)
  // Checked before closing, while the scan screen should still be on top.
  if (topLayer(engine.state.value) != BackLayer.SCAN) {
    fail("the scan screen opened from the traveller form is not the top layer: ${topLayer(engine.state.value)}")
  }
  engine.closeTopLayer()
  shot("12t0e-traveller-form-after-scan-back", 1100)
  if (engine.state.value.scan != null || engine.state.value.travellerForm == null) {
    fail("Back from the scan screen did not leave the traveller form open")
  }
}

// The returning customer must resume the latest conversation when there is no home trip and no trips.
fun returningConversationProblem(st: AppState, latest: String?): String? {
  // When a home trip or any trip exists, no conversation should be resumed, so `want` is null.
  val want = if (st.homeTrip == null && st.trips.isEmpty()) latest else null
  return if (st.conversationId != want) {
    "the returning customer did not resume the right conversation: ${st.conversationId} " + "(want $want)"
  } else null
}

fun checkTripSwitchFrames(perFrame: Map<String, Map<String, List<Int>>>, moved: MutableList<String>, h: E2eHarness) {
  val frames = perFrame.keys.filter { "-trip-switch-" in it }
  // Two mid-switch grabs per switch across two switches give the expected four frames.
  if (frames.size < 4) h.fail("only ${frames.size} mid trip-switch frames")
  for (f in frames) {
    // For example "18j-trip-switch-120ms" is compared against "18j-trip-switched".
    val settled = f.substringBefore("-trip-switch-") + "-trip-switched"
    val later = perFrame[settled] ?: run { h.fail("no settled frame for $f"); continue }
    val now = perFrame[f]!!
    for (t in listOf("trip-switcher", "pane-body", "dock", "bar", "trip-header")) {
      // A block missing from either frame is skipped here rather than reported as moved.
      if (t in now && t in later && now[t] != later[t]) moved += "$t mid trip switch $f=${now[t]} vs settled ${later[t]}"
    }
  }
  for (screen in listOf("18j", "18k")) {
    // A missing settled frame is skipped; the loop above already fails for it when mid frames
    // exist.
    val d = perFrame["$screen-trip-switched"] ?: continue
    for (t in listOf("route-band", "turn-line", "pane-body", "pane-doc-rows"))
      if (d[t] == null) h.fail("the settled trip switch $screen has no $t")
  }
  h.log("trip switch: ${frames.size} mid-switch frames, fixed blocks held: ${frames.joinToString()}")
}

// Switches to `to` and then to `back`, grabbing the boxes 120 ms and 370 ms into each switch
// and once more after it has settled.
suspend fun tripSwitchProof(engine: RentafenEngine, to: String, back: String, h: E2eHarness, window: FrameWindowScope, boxes: Map<String, List<Int>>, perFrame: MutableMap<String, Map<String, List<Int>>>) {
  // Let the screen settle before the first switch.
  delay(900)
  // The tags must match the names checkTripSwitchFrames looks for: "18j" is the switch to `to`,
  // "18k" the switch back.
  for ((target, tag) in listOf(to to "18j", back to "18k")) {
    engine.selectTrip(target)
    delay(120)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switch-120ms")
    delay(250)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switch-370ms")
    // The settled grab lands about 1400 ms after selectTrip (120 + 250 + 1030), well past the 370
    // ms grab.
    delay(1030)
    tripSwitchProofGrab(h, window, boxes, perFrame, "$tag-trip-switched")
  }
}
