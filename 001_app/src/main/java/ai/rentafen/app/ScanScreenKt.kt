/*
 * Draws the scan screen's framing guide and an optional photo-picker link. guideRect fits a
 * centred rectangle of the scan kind's width-to-height aspect inside the view with a margin. Guide
 * draws corner brackets around it and a cyan line whose height follows guideProgress. ChooseLink
 * forwards a picked image or error message to the engine.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ChooseLink(engine: RentafenEngine, cam: DocumentCamera?, compact: Boolean = false) {
  // Renders nothing when there is no camera or it cannot pick photos.
  if (cam == null || !cam.canChoosePhoto) return
  val t = LocalVType.current
  Box(
      Modifier.run { if (compact) width(96.dp) else fillMaxWidth() }
        .height(44.dp)
        .testTag("rentafen-scan-choose")
        .clickable { cam.choosePhoto({ b -> engine.receiveImage(b) }, { m -> engine.receiveCaptureError(m) }) },
      contentAlignment = Alignment.Center,
  ) {
    BasicText(
        text = if (compact) "Choose\na photo" else "Choose a photo instead",
        style = t.sans(13.sp, V.t2, FontWeight.Medium, 1.25f).copy(textAlign = TextAlign.Center),
        maxLines = 2,
    )
  }
}

@Composable
private fun Guide(kind: ScanKind, dim: Boolean) {
  BoxWithConstraints(Modifier.fillMaxSize().testTag("rentafen-scan-guide")) {
    val t = LocalVType.current
    val aspect = kind.widthOverHeight
    // The margin is 6.15% of the view width on every side.
    val rect = guideRect(Size(constraints.maxWidth.toFloat(), constraints.maxHeight.toFloat()), aspect, (constraints.maxWidth * 0.0615f))
    val x = rect.first.x
    val y = rect.first.y
    val w = rect.second.width
    val h = rect.second.height
    val p = guideProgress.value
    Canvas(Modifier.fillMaxSize()) {
      val tk = 3.dp.toPx()
      val arm = w * 0.085f
      val c = t.ink0
      val rad = 2.dp.toPx()
      listOf(x, x + w).forEach { xx ->
        listOf(y, y + h).forEach { yy ->
          val sx = if (xx == x) 1f else -1f
          val sy = if (yy == y) 1f else -1f
          // Arms start rad away from the exact corner point, leaving a small gap where they meet.
          drawLine(c, Offset(xx, yy + sy * rad), Offset(xx, yy + sy * rad + sy * arm), tk, StrokeCap.Round)
          drawLine(c, Offset(xx + sx * rad, yy), Offset(xx + sx * rad + sx * arm, yy), tk, StrokeCap.Round)
        }
      }
      // The scan line sits at fraction p of the height: 0 at the top, 1 at the bottom.
      drawLine(t.cyan, Offset(x, y + h * p), Offset(x + w, y + h * p), tk, StrokeCap.Round)
    } // Canvas
  } // BoxWithConstraints
}

/**
 * Example: a 1000x800 view with aspect 1.5 and margin 61.5 gives w 877 and h 584.67, which fits
 * under maxH 677, so the result is (61.5, 107.67). With aspect 0.5, h is clamped to 677 and w
 * becomes 338.5, giving (330.75, 61.5).
 */
fun guideRect(view: Size, aspect: Float, marginPx: Float = view.width * 0.0615f): Pair<Offset, Size> {
  var w = view.width - marginPx * 2
  var h = w / aspect
  val maxH = view.height - marginPx * 2
  if (h > maxH) {
    h = maxH
    w = h * aspect
  }
  val x = (view.width - w) / 2f
  val y = (view.height - h) / 2f
  return Offset(x, y) to Size(w, h)
}
