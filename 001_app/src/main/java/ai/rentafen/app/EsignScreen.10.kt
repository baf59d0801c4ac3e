/*
 * Supplies Compose helpers for an e-signature screen: screen-reader text, visibility and drawing
 * for a consent checkbox, a name field and a signature pad. Name edits and finished strokes go
 * straight to RentafenEngine, while consent state is read from EsignState. The pad scales stored
 * point coordinates by the canvas size, so strokes keep their shape at any pad size.
 */
package ai.rentafen.app

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

private val PAD_INK = Color(0xFF121626)

private fun SemanticsPropertyReceiver.consentSemantics(en: EsignState)
{
  // The tick state is announced first; a null begin leaves only that prefix.
  contentDescription = (if (en.consented) "Ticked. " else "Not ticked. ") + (en.begin?.consentText
    ?: "")
}

/**
 * Alpha zero hides the tick but keeps its space in the layout.
 */
private fun GraphicsLayerScope.consentAlpha(en: EsignState) {alpha = if (en.consented) 1f else 0f
}

// Draws the tick mark inside the consent box.
private fun DrawScope.consentRule(c: Color)
{
  val s = 2.dp.toPx()
  // Both axes scale by size.width, so the tick fits only a square box.
  drawLine(
    c,
    Offset(size.width * .1f, size.width * .55f),
    Offset(size.width * .40f, size.width * .85f),
    strokeWidth = s,
    cap = StrokeCap.Round
  )
  drawLine(
    c,
    Offset(size.width * .40f, size.width * .85f),
    Offset(size.width * .92f, size.width * .15f),
    strokeWidth = s,
    cap = StrokeCap.Round
  )
}

private fun SemanticsPropertyReceiver.nameSemantics()
{ contentDescription = "Your full name" }

private fun onNameChange(engine: RentafenEngine, name: String)
{
  engine.esignName(name)
}

private fun GraphicsLayerScope.padAlpha(any: Boolean) {alpha = if (any) 1f else 0f}

private fun onStrokeFinished(engine: RentafenEngine, stroke: List<InkPoint>)
{
  engine.esignStroke(stroke)
}

private fun SemanticsPropertyReceiver.padSemantics()
{
  contentDescription = "Draw your signature here"
}

// Draws the baseline, then every finished stroke plus the one being drawn, in normalized pad coordinates.
private fun DrawScope.drawSignature(strokes: List<List<InkPoint>>, live: SnapshotStateList<InkPoint>) {
  val w = size.width
  val h = size.height
  // The pen scales with pad width, so a 600 px pad gives 3.2 × 1 × 2 = 6.4 px.
  val pen = 3.2f * (w / 600f) * 2f

  val base = Color(0xFFD5D8DF)
  val b = base

  // baseline
  drawLine(b, Offset(w * .06f, h * .76f), Offset(w * .94f, h * .76f), strokeWidth = 1.dp.toPx())

  // The live points are copied and drawn as the last stroke.
  for (s in strokes + listOf(live.toList())) {
    if (s.isEmpty()) continue
    // A one-point stroke has no segment, so a dot of pen diameter is drawn instead.
    if (s.size == 1)
      drawCircle(PAD_INK, pen / 2, Offset(s[0].x * w, s[0].y * h))
    for (i in 1 until s.size)
      drawLine(PAD_INK, Offset(s[i - 1].x * w, s[i - 1].y * h), Offset(s[i].x * w, s[i].y * h), strokeWidth = pen, cap = StrokeCap.Round)
  }
}
