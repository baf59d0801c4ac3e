package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Round 24 dp step marker; state is matched as "current" or "done", and any other string draws the
 * pending style.
 */
@Composable
private fun StepDot(n: Int, state: String) {
  val t = LocalVType.current
  val shape = CircleShape
  // Current and done steps are filled; any other state gets an outline ring
  val fill = when (state) {
    "current" -> Modifier.background(V.voice)
    "done" -> Modifier.background(V.t2)
    else -> Modifier.border(1.5.dp, V.t3, shape)
  }
  // Clip comes before the fill so the background is cut to a circle; the border case passes the
  // shape itself.
  Box(Modifier.size(24.dp).clip(shape).then(fill), contentAlignment = Alignment.Center) {
    // A done step shows a tick in place of its number, so n goes unused there.
    if (state == "done") TickGlyph(V.ink)
    else BasicText("$n", style = t.sans(12.sp,
      if (state == "current") V.onVoice else V.t3, FontWeight.SemiBold, 1f))
  }
}

@Composable
private fun TickGlyph(c: Color) {
  Canvas(Modifier.size(14.dp)) {
    drawPath(Path().apply { moveTo(3f, 8f); lineTo(7f, 12f); lineTo(13f, 4f) },
      c, style = Stroke(width = 2f, cap = StrokeCap.Round, join = StrokeJoin.Round))
  }
}
