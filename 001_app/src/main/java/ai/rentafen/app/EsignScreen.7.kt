/*
 * Renders a signature pad that turns finger drags into strokes of pad-relative ink points. The
 * caller owns the committed strokes: it passes them in and receives each finished stroke through
 * the callback. The stroke still being drawn is kept locally until the finger lifts. Both kinds of
 * stroke are drawn by signaturePadDraw.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The signature surface: a 3:1 window on a white card, with a centered "Sign here" hint while
 * empty. Pointer input collects the live stroke while a finger is down and hands the finished
 * stroke to [onStroke] on lift (and on gesture cancel, so an interrupted stroke is not lost).
 * Points are stored normalized to the pad size, clamped to 0..1.
 */
@Composable
private fun SignaturePad(
    strokes: List<List<InkPoint>>,
    enabled: Boolean,
    onStroke: (List<InkPoint>) -> Unit,
) {
    val tokens = LocalVType.current
    // Remembered snapshot state, so each point appended during a drag recomposes and redraws the
    // canvas. It holds only the in-progress stroke and is emptied after every hand-off.
    val live = remember { mutableStateListOf<InkPoint>() }
    // The clip comes before the background, so the white fill follows the rounded corners. The
    // border is then drawn over the clipped edge.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(3f)
            .probe("esign-pad")
            .clip(RoundedCornerShape(V.RCard))
            .background(Color.White)
            .border(1.dp, V.Line2, RoundedCornerShape(V.RCard))
            .testTag("rentafen-esign-pad")
            .semantics { signaturePadSemantics(this) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The live list is checked as well, so the hint disappears as soon as a first stroke
        // starts, before the caller has received it.
        if (strokes.isEmpty() && live.isEmpty()) {
            BasicText(
                text = "Sign here",
                modifier = Modifier.align(Alignment.Center),
                style = tokens.sans(14.sp, Color(0xFF8A8F9C)),
            )
        }
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(enabled) {
                    // Keying pointerInput on enabled restarts this block whenever the flag
                    // changes. While it is false, no detector runs and touches are ignored.
                    if (!enabled) return@pointerInput
                    // Each point is divided by the pad size and clamped. For example, on a
                    // 300-pixel-wide pad, x=150 becomes 0.5, and a drag out to x=330 gives 1.1,
                    // stored as 1.
                    detectDragGestures(
                        onDragStart = { start ->
                            live.clear()
                            live += InkPoint(
                                x = (start.x / size.width).coerceIn(0f, 1f),
                                y = (start.y / size.height).coerceIn(0f, 1f),
                            )
                        },
                        onDrag = { change, _ ->
                            live += InkPoint(
                                x = (change.position.x / size.width).coerceIn(0f, 1f),
                                y = (change.position.y / size.height).coerceIn(0f, 1f),
                            )
                        },
                        onDragEnd = {
                            if (live.isNotEmpty()) onStroke(live.toList())
                            live.clear()
                        },
                        onDragCancel = {
                            if (live.isNotEmpty()) onStroke(live.toList())
                            live.clear()
                        },
                    )
                },
        ) {
            // Passing live alongside strokes makes the unfinished stroke visible while the finger
            // is still down.
            signaturePadDraw(strokes, live, this)
        }
    }
}
