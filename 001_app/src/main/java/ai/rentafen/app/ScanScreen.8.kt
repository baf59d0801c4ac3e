package ai.rentafen.app

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp

/* Scan capture viewfinder. The guide rectangle is drawn here (rounded frame +
 *  corner ticks); in dim mode everything outside it is darkened. A passport
 *  also carries the two MRZ lines. */

private val DIM = Color(0xB3000000)

private val MARK = Color(0xFFF8F9F9)

private fun captureSemantics(c: SemanticsPropertyReceiver) {
    c.contentDescription = "Take photo"
}

private fun captureShot(eng: RentafenEngine, b: ByteArray) {
    eng.scanShot(b)
}

private fun captureNotice(eng: RentafenEngine, n: String) {
    eng.scanNotice(n)
}

private fun chooseLinkShot(eng: RentafenEngine, b: ByteArray) {
    eng.scanShot(b)
}

private fun chooseLinkNotice(eng: RentafenEngine, n: String) {
    eng.scanNotice(n)
}

private fun guideLayerStrategy(g: GraphicsLayerScope) {
    // Offscreen compositing makes the BlendMode.Clear punch-out in drawGuideFrame erase only this
    // layer's dim pixels, so the content beneath shows through instead of a black hole.
    g.compositingStrategy = CompositingStrategy.Offscreen
}

/** Draws one L-shaped corner tick at (x, y), with arms of length dx and dy. */
private fun drawCornerTicks(canvas: DrawScope, color: Color, w: Float,
                            x: Float, y: Float, dx: Float, dy: Float) {
    canvas.drawLine(color, Offset(x, y), Offset(x + dx, y), w, cap = StrokeCap.Round)
    canvas.drawLine(color, Offset(x, y), Offset(x, y + dy), w, cap = StrokeCap.Round)
}

private fun drawGuideFrame(kind: ScanKind, dim: Boolean, canvas: DrawScope) = with(canvas) {
    val (o, r) = guideRect(canvas.size, kind.aspect)
    val radius = CornerRadius(14.dp.toPx())
    if (dim) {
        canvas.drawRect(DIM)
        // Punch the guide area out of the dim layer.
        canvas.drawRoundRect(Color.Black, o, r, radius, blendMode = BlendMode.Clear)
    } else {
        canvas.drawRoundRect(V.s1, o, r, radius)
    }
    // Stroked after the fill or punch-out so the border stays visible over the cleared guide area.
    canvas.drawRoundRect(
        V.line2, o, r, radius,
        style = Stroke(width = 1.dp.toPx()),
    )
    val mk = if (dim) MARK else V.t1
    val l = 26.dp.toPx()
    // Arm signs point inward from each corner: the right-hand ticks use -l along x, the bottom
    // ones -l along y.
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x, o.y, l, l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x + r.width, o.y, -l, l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x, o.y + r.height, l, -l)
    drawCornerTicks(canvas, mk, 3.dp.toPx(), o.x + r.width, o.y + r.height, -l, -l)
    if (kind == ScanKind.PASSPORT) {
        // The MRZ is the bottom two lines of the data page.
        val y1 = o.y + r.height * 0.80f
        // With a 200 px tall guide, the two lines sit 160 and 180 px below its top.
        val y2 = o.y + r.height * 0.90f
        // Inset 7% each side, so each line spans 86% of the guide width; at 300 px wide that is 21
        // to 279 px.
        val x0 = o.x + r.width * 0.07f
        val x1 = o.x + r.width * 0.93f
        canvas.drawLine(V.line2, Offset(x0, y1), Offset(x1, y1), 1.dp.toPx())
        canvas.drawLine(V.line2, Offset(x0, y2), Offset(x1, y2), 1.dp.toPx())
    }
}
