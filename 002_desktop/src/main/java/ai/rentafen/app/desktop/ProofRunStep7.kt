/*
 * Hands one proof-run step straight to shot, passing every argument through unchanged and in the
 * same order.
 */
package ai.rentafen.app.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.util.LinkedHashMap
import net.seq1.kit.desktop.E2eHarness

suspend fun proofRunStep7(
    harness: E2eHarness,
    scope: FrameWindowScope,
    boxes: LinkedHashMap<String, List<Int>>,
    perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
    n: String,
    s: Long,
) {
    // The Long s is passed as a sixth argument, as in step 19 but not in the other steps.
    shot(harness, scope, boxes, perFrame, n, s)
}
