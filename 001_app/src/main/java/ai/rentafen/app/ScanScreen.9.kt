/*
 * Draws the scan screen's decorative pieces: a guide canvas tilted back and shrunk to fit, layer
 * helpers that fade a view or slide a short upload bar from a progress State, and two icons drawn
 * onto a DrawScope at coordinates scaled from its size.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// ── Guide graphics ──────────────────────────────────────────────────────────────

@Composable
private fun GuideContent(kind: ScanKind, dim: Boolean, scope: BoxWithConstraintsScope) {
    Canvas(
        Modifier
            .fillMaxSize()
            .graphicsLayer {
                rotationX = 4f
                // Camera distance is multiplied by density so the perspective of the 4° tilt does
                // not vary with pixel density.
                cameraDistance = 12f * density
                val tilt = 4f / 18f
                transformOrigin = TransformOrigin(.5f, 0f)
                // With tilt ≈ 0.222, lerp gives ≈ 0.178 and the abs term ≈ 0.143, so windowR ≈
                // 0.778 / 0.857 ≈ 0.908 and the canvas is drawn at about 91% size.
                val windowR = ((1f - tilt) / (1f - kotlin.math.abs(2f * (.5f - androidx.compose.ui.util.lerp(.08f, .52f, tilt)) * tilt)))
                scaleX = windowR
                scaleY = windowR
                // The layer uses the last transformOrigin set in the block, so both the rotation
                // and the scale pivot about the centre.
                transformOrigin = TransformOrigin(.5f, .5f)
            }
    ) {
        guideCanvas(kind, dim, this)
    }
}

private fun reviewAlpha(dimmed: State<Float>): Float = dimmed.value

private fun reviewLayer(dimmed: State<Float>, layer: GraphicsLayerScope) {
    // When this runs inside a graphicsLayer block, a change in alpha redraws only the layer,
    // without recomposition.
    layer.alpha = reviewAlpha(dimmed)
}

private fun uploadProgressValue(progress: State<Float>): Float = progress.value

// Centres the segment while still, otherwise slides it across the full width by progress.
private fun uploadProgressTranslation(still: Boolean, scope: BoxWithConstraintsScope, seg: Dp, progress: State<Float>, layer: GraphicsLayerScope) {
    // While moving, the bar runs from one segment left of the box to the box's right edge. For
    // example, with width 300dp and seg 96dp, still gives 102dp, and progress .5 gives -96 + 396 ×
    // .5 = 102dp, the same centred spot.
    val f = with(layer) { if (still) ((scope.maxWidth - seg).toPx() / 2f) else (-seg.toPx() + ((scope.maxWidth + seg).toPx() * uploadProgressValue(progress))) }
    layer.translationX = f
}

@Composable
private fun UploadProgressBar(still: Boolean, progress: State<Float>, scope: BoxWithConstraintsScope) {
    val seg = scope.maxWidth * .32f
    // A 4dp height with 2dp corners gives fully rounded ends, and translating before clip and
    // background moves the whole painted bar.
    Box(Modifier.width(seg).height(4.dp).graphicsLayer { uploadProgressTranslation(still, scope, seg, progress, this) }.clip(RoundedCornerShape(2.dp)).background(V.voice))
}

// ── Icon glyphs ─────────────────────────────────────────────────────────────────

private fun closeGlyphDraw(scope: DrawScope) {
    val w = with(scope) { 2.dp.toPx() }
    // Round caps overhang each corner by half of the 2dp stroke.
    scope.drawLine(V.t1, Offset(0f, 0f), Offset(scope.size.width, scope.size.height), strokeWidth = w, cap = StrokeCap.Round)
    scope.drawLine(V.t1, Offset(scope.size.width, 0f), Offset(0f, scope.size.height), strokeWidth = w, cap = StrokeCap.Round)
}

private fun torchGlyphDraw(on: Boolean, scope: DrawScope) {
    val path = Path()
    val w = scope.size.width
    val h = scope.size.height
    path.moveTo(w * .58f, 0f)
    path.lineTo(w * .16f, h * .58f)
    path.lineTo(w * .48f, h * .58f)
    path.lineTo(w * .40f, h)
    path.lineTo(w * .84f, h * .40f)
    path.lineTo(w * .52f, h * .40f)
    path.close()
    if (on) {
        scope.drawPath(path, V.signal)
    } else {
        // When off, only the outline is drawn, with round joins at the bolt's sharp bends.
        scope.drawPath(path, V.t1, style = Stroke(width = with(scope) { 1.6f.dp.toPx() }, join = StrokeJoin.Round))
    }
}
