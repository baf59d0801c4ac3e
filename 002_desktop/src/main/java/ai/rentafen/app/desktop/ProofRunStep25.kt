/*
 * Hands one proof-run step to shot, passing the harness, window scope, both box maps and the name
 * unchanged.
 */
package ai.rentafen.app.desktop

import androidx.compose.ui.window.FrameWindowScope
import java.util.LinkedHashMap
import net.seq1.kit.desktop.E2eHarness

suspend fun proofRunStep25(
    harness: E2eHarness,
    scope: FrameWindowScope,
    boxes: LinkedHashMap<String, List<Int>>,
    perFrame: LinkedHashMap<String, Map<String, List<Int>>>,
    name: String,
) {
    // The boxes and perFrame maps go in as the caller's own objects, not copies.
    shot(harness, scope, boxes, perFrame, name)
}
