package ai.rentafen.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.scale
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull
import net.seq1.kit.ui.reduceMotion

/**
 * The agent mark, drawn in a 100-unit box and rendered per [MARK_STYLE]; nothing is drawn when
 * [MARK_GLYPH] is false. [beaconAt] (0..1) holds the light sweep at a fixed point instead of
 * animating it; [tone] and VColours.dayFraction set how light the surface reads.
 */
@Composable
fun RentafenAgentMark(
    size: Dp, state: MarkState = MarkState.IDLE, color: Color = V.t1, mono: Boolean = false,
    modifier: Modifier = Modifier, assemble: Float? = null, beaconAt: Float? = null,
    tone: MarkTone = MarkTone.AUTO,
) {
    if (!MARK_GLYPH) return
    RentafenAppMark(size, state, color, mono, modifier, assemble, beaconAt, tone)
}

@Composable
fun RentafenAppMark(
    size: Dp, state: MarkState = MarkState.IDLE, color: Color = V.t1, mono: Boolean = false,
    modifier: Modifier = Modifier, assemble: Float? = null, beaconAt: Float? = null,
    tone: MarkTone = MarkTone.AUTO,
) {
    when (MARK_STYLE) {
        // WORD also reaches the ice finish here when this is called directly. RentafenAgentMark
        // returns before it for WORD.
        MarkStyle.WORD, MarkStyle.ICE, MarkStyle.GLINT ->
            GlintMark(size, state, color, mono, modifier, assemble, beaconAt, tone, ice = MARK_STYLE != MarkStyle.GLINT)
        MarkStyle.C -> OptionCMark(size, state, color, mono, modifier, assemble, beaconAt, tone)
    }
}

// ─── Glint: metallic bevel with a moving light sweep (also hosts the ice finish) ─────────────
@Composable
private fun GlintMark(
    size: Dp, state: MarkState, color: Color, mono: Boolean, modifier: Modifier,
    assemble: Float?, beaconAt: Float?, tone: MarkTone, ice: Boolean,
) {
    val reduced = reduceMotion()
    val moves = !reduced && GlintGeometry.moves(size.value)
    val want = if (moves && beaconAt == null) GlintGeometry.pass(state) else null
    // Changes whenever the wanted pass's period or peak changes.
    val wantKey = if (want != null) want.periodMs * 10 + (want.peak * 9).toInt() else 0
    val clock = remember { Animatable(0f) }
    val peak = remember { Animatable(0f) }
    // The effect below is launched once, so it reads the latest pass and key through these holders
    // instead of restarting when they change.
    val wanted = rememberUpdatedState(want)
    val key = rememberUpdatedState(wantKey)
    // This loop runs as long as the mark stays composed and is cancelled when it leaves
    // composition.
    LaunchedEffect(Unit) {
        while (true) {
            // No pass wanted: park the clock and wait until one is.
            val pass = wanted.value ?: run { clock.snapTo(0f); snapshotFlow { key.value }.first { it != 0 }; continue }
            // Sweep for half a period, then rest for up to half a period or until the wanted pass changes.
            val k0 = key.value
            peak.snapTo(pass.peak)
            clock.snapTo(0f)
            // The clock only runs 0 to 0.5. For example, a 2400 ms period gives a 1200 ms sweep,
            // then a rest of up to 1200 ms.
            clock.animateTo(0.5f, tween((pass.periodMs * 0.5f).toInt(), easing = LinearEasing))
            // Both a timeout and a key change start the next cycle.
            withTimeoutOrNull((pass.periodMs * 0.5f).toLong()) { snapshotFlow { key.value }.first { it != k0 } }
        }
    }
    val (dx, light) = when {
        // The beacon is halved into the clock's 0..0.5 range and shown at full peak, so a still
        // frame matches a point on the moving sweep.
        beaconAt != null && moves -> GlintGeometry.at(beaconAt.coerceIn(0f, 1f) * 0.5f, 1f)
        else -> GlintGeometry.at(clock.value, peak.value)
    }
    val fill = assemble?.coerceIn(0f, 1f) ?: 1f
    val metal = if (state == MarkState.ERROR) GlintGeometry.WARM else GlintGeometry.CHROME
    val v = remember { GlintGeometry.path(GlintGeometry.v) }
    val streak = remember { GlintGeometry.path(GlintGeometry.streak) }
    // This floor keeps the edge about 0.45 dp wide on a size-dp square canvas. For example, at 24
    // dp it is 45 / 24 ≈ 1.9 units.
    val edge = maxOf(0.8f * GlintGeometry.s, 45f / size.value)
    Canvas(modifier.size(size).semantics { contentDescription = "Ardent agent" }) {
        // Scale the 100-unit authoring box to the canvas.
        scale(this.size.minDimension / 100f, pivot = Offset.Zero) {
            // Mono ignores state, tone and assemble and draws the plain glyph.
            if (mono) { drawPath(v, color); return@scale }
            // Surface lightness: 0 draws the full bevel, 1 only the plain ink.
            val lightSurface = MarkLight.lightness(tone, VColours.dayFraction)
            // Bevel opacity falls with both surface lightness and assembly progress.
            val a = (1f - lightSurface) * fill
            if (ice) {   // frosted-glass finish
                drawIce(v, streak, state == MarkState.ERROR, lightSurface, fill, color, dx, light, size.value); return@scale
            }
            if (a > 0f) {
                // drop shadow (fading as the surface lifts)
                translate(top = 2.2f * GlintGeometry.s) { drawPath(v, Color.Black.copy(0.35f * a)) }
                translate(top = 1.1f * GlintGeometry.s) { drawPath(v, Color.Black.copy(0.25f * a)) }
                drawPath(v, Brush.verticalGradient(
                    0f to metal[0].copy(a), 0.45f to metal[1].copy(a),
                    0.55f to metal[2].copy(a), 1f to metal[3].copy(a),
                    startY = GlintGeometry.vTop, endY = GlintGeometry.vBottom))
                drawPath(v, Color.White.copy(0.35f * a),
                    style = Stroke(edge, join = StrokeJoin.Miter))
            }
            // Between 0 and 1 both layers draw, crossfading bevel into ink.
            if (lightSurface > 0f) {
                drawPath(v, color.copy(alpha = color.alpha * lightSurface * fill))
            }
            // The clip keeps the translated streak inside the V.
            if (light > 0f) clipPath(v) {
                translate(left = dx) {   // the light sweep
                    drawPath(streak, Brush.linearGradient(
                        *GlintGeometry.stops.map { (o, cc) -> o to cc.copy(alpha = cc.alpha * light * fill) }.toTypedArray(),
                        start = GlintGeometry.gradStart, end = GlintGeometry.gradEnd))
                }
            }
        }
    }
}

// ─── Ice: frosted glass ──────────────────────────────────────────────────────────────────────
private fun DrawScope.drawIce(
    v: androidx.compose.ui.graphics.Path, streak: androidx.compose.ui.graphics.Path,
    warm: Boolean, ls: Float, fill: Float, ink: Color, dx: Float, light: Float, sizeDp: Float,
) {
    val a = (1f - ls) * fill
    val coreBrush = Brush.radialGradient(
        0f to IceFinish.HI, 0.45f to IceFinish.CORE.copy(alpha = 0.55f), 1f to IceFinish.CORE.copy(alpha = 0f),
        center = IceFinish.coreCenter, radius = IceFinish.coreRadius)
    if (a > 0f) {
        // halo bands around the V
        for ((px, op) in IceFinish.HALO_BANDS) {
            // The warm halos draw at half strength, and every band is scaled by 0.8 and the
            // surface fade.
            drawPath(v, (if (warm) IceFinish.WARM_HALO else IceFinish.HALO).copy(alpha = (if (warm) op * 0.5f else op) * 0.8f * a),
                style = Stroke(IceFinish.haloStroke(px, sizeDp), join = StrokeJoin.Round))
        }
        // The hollow goes under the body fill, so the fill's alpha decides how much of it shows.
        drawPath(v, IceFinish.HOLE_C.copy(alpha = a))    // hollow: tracks the surface luminance
        // body fill
        drawPath(v, (if (warm) IceFinish.WARM_FILL else IceFinish.LIT).copy(alpha = (if (warm) 0.9f else 1f) * a))
        clipPath(v) {                                    // faint depth gradient inside the V
            drawRect(Brush.verticalGradient(
                0f to IceFinish.HOLE_C.copy(alpha = 0.1f * a), 0.7f to IceFinish.HOLE_C.copy(alpha = 0f),
                startY = GlintGeometry.vTop, endY = GlintGeometry.vBottom), size = UNIT_BOX)
        }
    }
    if (ls > 0f) {   // ink body on light surfaces
        val c = if (warm) IceFinish.WARM_INK else ink
        drawPath(v, c.copy(alpha = c.alpha * ls * fill))
    }
    clipPath(v) {
        // The error (warm) finish gets no cool core glow.
        if (!warm) drawCircle(coreBrush, radius = IceFinish.coreRadius, center = IceFinish.coreCenter, alpha = 0.92f * fill)
        if (light > 0f) translate(left = dx) {
            drawPath(streak, Brush.linearGradient(
                *IceFinish.stops(ls).map { (o, cc) -> o to cc.copy(alpha = cc.alpha * light * fill) }.toTypedArray(),
                start = GlintGeometry.gradStart, end = GlintGeometry.gradEnd))
        }
    }
}

// ─── Option C: V cut into a dark key disc ────────────────────────────────────────────────────
@Composable
private fun OptionCMark(
    size: Dp, state: MarkState, color: Color, mono: Boolean, modifier: Modifier,
    assemble: Float?, beaconAt: Float?, tone: MarkTone,
) {
    val reduced = reduceMotion()
    val tiny = size < 20.dp   // small sizes skip the halo, the animation and the beacon
    val moving = !reduced && !tiny && (state == MarkState.THINKING || state == MarkState.STREAMING)
    // The lit level eases over 240 ms. An explicit assemble value below replaces it.
    val lit by animateFloatAsState(MarkLight.level(state, moving), tween(240), label = "mark-lit")
    val level = assemble?.coerceIn(0f, 1f) ?: lit
    // light band sweeping across the V
    val band = remember { Animatable(0f) }
    val wantMotion = rememberUpdatedState(moving && beaconAt == null)
    // The keys restart the loop when motion starts or a beacon appears or goes. wantMotion is
    // checked again each cycle, so a stop takes effect after the current pass.
    LaunchedEffect(moving, beaconAt == null) {
        while (wantMotion.value) {
            band.snapTo(0f)
            // One cycle is a 1728 ms crossing plus a 672 ms rest, 2400 ms in all. The band sits at
            // 152 while resting, so it is not drawn then.
            band.animateTo(152f, tween(1728, easing = AgentMarkGeometry.crossEase))
            delay(672)
        }
    }
    // The held beacon goes through the same easing as the animation, so a fixed point matches a
    // frame of the sweep.
    val bandX = if (beaconAt != null && !reduced && !tiny)
        152f * AgentMarkGeometry.crossEase.transform(beaconAt.coerceIn(0f, 1f))
        else band.value
    val cut = AgentMarkGeometry.cutFor(size)
    // The paths are rebuilt only when the cut for this size changes.
    val v = remember(cut) { AgentMarkGeometry.path(cut) }
    val wall = remember(cut) { AgentMarkGeometry.path(cut, -1f) }
    val band40 = remember { AgentMarkGeometry.path(AgentMarkGeometry.band) }
    Canvas(modifier.size(size).semantics { contentDescription = "Ardent agent" }) {
        scale(this.size.minDimension / 100f, pivot = Offset.Zero) {   // 100-unit box → canvas
            if (mono) { drawPath(v, color); return@scale }   // monochrome glyph, full alpha
            // Key and light on dark surfaces, ink on light ones, crossfaded by lightness.
            val light = MarkLight.lightness(tone, VColours.dayFraction)
            // Between 0 and 1 both layers draw, each faded by its share.
            if (light < 1f) drawKeyAndLight(v, wall, band40, level, bandX, tiny, a = 1f - light)
            if (light > 0f) drawInkV(v, band40, bandX, color, a = light)
        }
    }
}

// The dark key disc, the lit V with its sweep and walls, all faded by [a].
private fun DrawScope.drawKeyAndLight(
    v: androidx.compose.ui.graphics.Path,
    wall: androidx.compose.ui.graphics.Path, band40: androidx.compose.ui.graphics.Path,
    level: Float, bandX: Float, tiny: Boolean, a: Float,
) {
    // — key disc —
    drawCircle(KEY.copy(alpha = a), radius = 48f, center = Offset(50f, 50f))
    drawCircle(Color.White.copy(alpha = 0.07f * a), radius = 47.6f, center = Offset(50f, 50f),
        style = Stroke(0.8f, join = StrokeJoin.Miter))
    // — halo around the V, clipped to the key disc —
    if (!tiny && level > 0f) {
        // This oval is slightly inside the 48-unit key disc, so the halo never spills past its
        // edge.
        val disc = Path().apply { addOval(Rect(2.5f, 2.5f, 97.5f, 97.5f)) }
        clipPath(disc) {
            for ((w, op) in listOf(9f to 0.10f, 6f to 0.16f, 3f to 0.24f)) drawPath(v,
                ICE_HALO.copy(alpha = op * level * a), style = Stroke(w, join = StrokeJoin.Round))
        }
    }
    // — hollow, lit fill, sweep and walls, clipped to the V —
    drawPath(v, HOLE.copy(alpha = a))
    clipPath(v) {
        // The rect covers the whole box, but the clip limits it to the V.
        if (level > 0f) drawRect(ICE_CORE.copy(alpha = level * a), size = UNIT_BOX)
        // the sweep band, drawn only while it crosses the V
        if (bandX > 0f && bandX < 152f) translate(left = bandX) {
            drawPath(band40, Brush.linearGradient(
                0f to ICE_HI.copy(alpha = 0f), 0.5f to ICE_HI.copy(alpha = a), 1f to ICE_HI.copy(alpha = 0f),
                start = Offset(-34f, 0f), end = Offset(-1.99f, 7.98f)))
        }
        // dark wall strokes, thinner at tiny sizes
        drawPath(wall, Color.Black.copy(alpha = 0.55f * a), style =
            Stroke(if (tiny) 1f else 2f, join = StrokeJoin.Round))
    }
    // rim
    drawPath(v, Color.White.copy(alpha = (if (level > 0f) 0.10f else 0.22f) * a),
        style = Stroke(0.7f, join = StrokeJoin.Round))
}

// The V in the surface's ink, with the sweep band glowing faintly inside it.
private fun DrawScope.drawInkV(
    v: androidx.compose.ui.graphics.Path, band40: androidx.compose.ui.graphics.Path,
    bandX: Float, ink: Color, a: Float,
) {
    drawPath(v, ink.copy(alpha = ink.alpha * a))
    // The band is drawn only strictly between 0 and 152, which hides it at rest.
    if (bandX > 0f && bandX < 152f) clipPath(v) { translate(left = bandX) {
        drawPath(band40, Brush.linearGradient(
            0f to ICE_HI.copy(alpha = 0f), 0.5f to ICE_HI.copy(alpha = 0.20f * a), 1f to ICE_HI.copy(alpha = 0f),
            start = Offset(-34f, 0f), end = Offset(-1.99f, 7.98f)))
    } }
}

private val ICE_CORE = Color(0xFFE9F6FF)
private val ICE_HI = Color.White           // white sweep peak
private val ICE_HALO = Color(0xFF5FB4FF)   // the blue halo glow
private val KEY = Color(0xFF0F0F15)        // key disc
private val HOLE = Color(0xFF030305)
// The 100-unit authoring box.
private val UNIT_BOX = Size(100f, 100f)

// Which rendering of the mark ships; WORD shows no glyph.
val MARK_STYLE: MarkStyle = MarkStyle.ICE
/**
 * This follows MARK_STYLE. RentafenAgentMark draws nothing when it is false.
 */
val MARK_GLYPH: Boolean = MARK_STYLE != MarkStyle.WORD
