/*
 * Hands one proof-run step straight to shot, passing every argument through unchanged and in the
 * same order.
 */
package ai.rentafen.app.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.util.LinkedHashMap
import net.seq1.kit.desktop.E2eHarness

suspend fun proofRunStep19(
    harness: E2eHarness,
    scope: FrameWindowScope,
    boxes: LinkedHashMap<String, List<Int>>,
    perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
    n: String,
    s: Long,
) {
    // This call includes the Long s as a sixth argument, which steps 20, 22, 25, 26 and 28 leave
    // out.
    shot(harness, scope, boxes, perFrame, n, s)
}
