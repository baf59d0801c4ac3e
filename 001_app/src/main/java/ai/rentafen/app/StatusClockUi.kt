package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import net.seq1.kit.ui.motionTween

// The slim live status-clock line. The clock only ticks while the status line has an absolute end time,
// and the displayed text crossfades when it changes.

/** Height of the two-line live block (clock line plus `at X` line), and of the single clock line. */
val STATUS_CLOCK_HEIGHT = 56.dp
val STATUS_CLOCK_LINE = 22.dp

/** The height reserved for a given clock state: none without a clock, one line without an expiry line,
 *  otherwise two lines. */
fun statusClockHeight(c: StatusClock?): Dp = when {
    c == null -> 0.dp
    c.atExpiry == null -> STATUS_CLOCK_LINE
    else -> STATUS_CLOCK_HEIGHT
}

/**
 * The live status clock. Collapses to zero height (the box still clips) when there is no clock to show.
 * `clock` supplies the current time in milliseconds.
 */
@Composable
fun StatusClockBlock(s: StatusLineView?, clock: () -> Long, modifier: Modifier = Modifier) {
    // A null status line emits nothing at all. The zero-height clipped box appears only when
    // statusClock returns null.
    s ?: return
    val t = LocalVType.current
    // Read once at first composition so the first frame already shows the current time before the
    // effect runs.
    var now by remember { mutableStateOf(clock()) }
    // Sleep until the next wall-clock minute boundary (or the end, if sooner), plus 50ms, then re-read the
    // clock. Keyed on endsAtMs so a changed end time restarts the loop.
    LaunchedEffect(s.endsAtMs) {
        // Without an end time nothing ticks, and `now` keeps the value read when it was first
        // remembered.
        s.endsAtMs ?: return@LaunchedEffect
        while (true) {
            now = clock()
            val ends = s.endsAtMs
            // Once the end has passed the loop stops, so `now` keeps its last reading and the
            // clock text stops changing.
            if (ends <= now) break
            // Wakes 50ms past the next wall-clock minute, or 50ms past the end if that is sooner.
            // For example, now = 125_000 gives 60_000 - 5_000 = 55_000, so the clock is re-read at
            // 180_050. On an exact boundary the wait is a full minute.
            delay(minOf(60_000L - now % 60_000L, ends - now) + 50)
        }
    }
    val c = statusClock(s, now)
    // The height animates to what the current clock state needs; the box clips its content.
    val h by animateDpAsState(
        statusClockHeight(c),
        motionTween(240, V.ease),
        label = "status-clock-height",
    )
    Box(modifier.fillMaxWidth().height(h).clipToBounds().probe("status-clock"), contentAlignment = Alignment.TopStart) {
        // The content keeps its own height while the outer box animates and clips it.
        Crossfade(
            targetState = c,
            modifier = Modifier.fillMaxWidth().wrapContentHeight(Alignment.Top, unbounded = true),
            animationSpec = motionTween(240),
            label = "status-clock",
        ) { v ->
            if (v != null) {
                Column(
                    Modifier.fillMaxWidth().padding(top = 4.dp)
                        .testTag("rentafen-status-clock-line")
                        .semantics { contentDescription = listOfNotNull(v.line, v.atExpiry).joinToString(". ") },
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // 4dp top padding plus this 18dp row gives the 22dp of STATUS_CLOCK_LINE.
                    Row(Modifier.fillMaxWidth().height(18.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        ClockGlyph()
                        Spacer(Modifier.width(8.dp))
                        // A weight(1f) box so FitLine can shrink the line to the remaining width; the glyph
                        // stays fixed.
                        Box(Modifier.weight(1f)) {
                            FitLine(v.line, t.sans(12.5.sp, V.t2, lineHeight = 1.2f), minSp = 10.5f)
                        }
                    }
                    // The 18dp start padding equals the 10dp glyph plus the 8dp spacer, so this
                    // line aligns under the clock text.
                    if (v.atExpiry != null) {
                        // The optional second line, limited to two lines with an ellipsis.
                        BasicText(
                            v.atExpiry,
                            Modifier.padding(start = 18.dp).testTag("rentafen-status-at-expiry"),
                            style = t.sans(11.5.sp, V.t3, lineHeight = 1.3f),
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 2,
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun ClockGlyph() {
    Canvas(Modifier.size(10.dp)) {
        val r = size.minDimension / 2
        val s = 1.dp.toPx()
        val c = Offset(r, r)
        // The radius is inset by half the stroke width so the ring stays inside the 10dp canvas.
        drawCircle(V.t3, r - s / 2, c, style = Stroke(width = s))
        drawLine(V.t3, c, Offset(r, r * 0.45f), strokeWidth = s, cap = StrokeCap.Round)
        drawLine(V.t3, c, Offset(r * 1.4f, r), strokeWidth = s, cap = StrokeCap.Round)
    }
}
