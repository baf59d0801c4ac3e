/*
 * Builds the composer row: a text field holding a draft for the current selection, a microphone
 * button, and a level display that fades in over the field while dictating. A single
 * DictationController pours transcripts into the field and exposes the recording, level and
 * availability values, which each part turns into animated floats. Those floats are read inside
 * graphicsLayer blocks, so fades and scales change drawing only, not layout. Edits are parked back
 * into the engine under the current selection. When LayoutProbe.meter is set, it receives the halo
 * and bar scales as they are drawn.
 */
package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.flow.drop

@Composable
fun ComposerDock(engine: RentafenEngine, st: AppState, platform: RentafenPlatform, modifier: Modifier) {
    // remember without keys keeps one controller for the dock's lifetime, even if the platform or
    // engine arguments later change.
    val dictation = remember { DictationController(platform.dictate, engine) }
    // The field is seeded from the draft for the selection whenever the selection changes.
    var field by remember(st.selectedId) { mutableStateOf(TextFieldValue(engine.draft(st.selectedId))) }
    // Counts transcripts poured into the field; each arrival re-focuses it.
    var arrival by remember { mutableIntStateOf(0) }
    val request = remember { FocusRequester() }

    // Appends a dictated transcript to the field and moves the caret to its end.
    val onArrive by rememberUpdatedState { text: String ->
        val joined = if (field.text.isBlank()) text else field.text.trimEnd() + " " + text
        field = TextFieldValue(joined, TextRange(joined.length))
        // Bumping a counter rather than setting a flag restarts the focus effect for every
        // transcript, even two in a row.
        arrival++
    }
    LaunchedEffect(dictation) {
        dictation.transcripts.collect { onArrive(it) }
    }
    LaunchedEffect(arrival) {
        // The zero guard skips focusing on first composition, before any transcript has arrived.
        if (arrival > 0) request.requestFocus()
    }
    LaunchedEffect(st.selectedId) {
        // drop(1) skips the seeded draft so that only real edits are parked. Keying on selectedId
        // restarts the flow with the new id and the new field state, so text is never parked under
        // the previous selection.
        snapshotFlow { field.text }.drop(1).collect { engine.park(st.selectedId, it) }
    }

    // The field and the dictation status crossfade while recording.
    val fieldAlpha by animateFloatAsState(if (dictation.recording) 0f else 1f, label = "fieldAlpha")
    val overlayAlpha by animateFloatAsState(if (dictation.recording) 1f else 0f, label = "overlayAlpha")

    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weight gives the field whatever width is left beside the fixed 44dp button.
        Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            BasicTextField(
                value = field,
                onValueChange = { field = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .focusRequester(request)
                    .graphicsLayer { alpha = fieldAlpha },
            )
            // The overlay stays composed until its fade-out reaches zero, so it fades out rather
            // than vanishing at once.
            if (overlayAlpha > 0f) {
                Box(modifier = Modifier.matchParentSize().graphicsLayer { alpha = overlayAlpha }) {
                    DictationStatus(dictation, st.reduceMotion)
                }
            }
        }
        MicButton(dictation, st.reduceMotion)
    }
}

@Composable
fun MicButton(dict: DictationController, reduced: Boolean) {
    val recording = dict.recording
    // rec runs from 0 to 1 and drives the halo, mic and stop glyphs together; with reduced motion
    // it jumps straight to its target.
    val rec by animateFloatAsState(if (recording) 1f else 0f, if (reduced) snap() else tween(), label = "rec")
    val lvl by animateFloatAsState(dict.level, if (reduced) snap() else spring(), label = "lvl")
    // When dictation is unavailable, the whole button is dimmed to 40 percent alpha.
    val dim by animateFloatAsState(if (dict.available) 1f else 0.4f, label = "dim")

    Box(
        modifier = Modifier
            .size(44.dp)
            .graphicsLayer { alpha = dim }
            .clip(CircleShape)
            .clickable { dict.toggle() }
            .semantics { contentDescription = if (recording) "Stop dictation" else "Dictate" },
        contentAlignment = Alignment.Center,
    ) {
        // Halo that breathes with the input level while recording.
        Box(
            modifier = Modifier
                .matchParentSize()
                .graphicsLayer {
                    alpha = rec
                    val s = DictationRules.haloScale(lvl)
                    scaleX = s
                    scaleY = s
                    // The halo scale is reported only once the halo is fully faded in, so frames
                    // during the fade are not measured.
                    if (rec > 0.99f) {
                        LayoutProbe.meter?.invoke("mic-halo", s)
                    }
                }
                .border(1.dp, V.t2, CircleShape),
        )
        Canvas(
            modifier = Modifier
                .size(20.dp)
                .graphicsLayer {
                    alpha = 1f - rec
                    // As rec goes from 0 to 1, the mic fades out and shrinks to 60 percent while
                    // the stop glyph grows from 60 to 100 percent. At rec 0.5 both sit at 0.8
                    // scale and half alpha.
                    val s = 1f - 0.4f * rec
                    scaleX = s
                    scaleY = s
                },
        ) {
            val sw = 1.8.dp.toPx()
            // Microphone glyph laid out on a 20-unit grid scaled to the canvas width.
            val u = size.width / 20f
            // The capsule body is 6 by 10.5 units; a 3-unit radius is half its width, so both ends
            // are fully rounded.
            drawRoundRect(
                color = V.t2,
                topLeft = Offset(7f * u, 1.5f * u),
                size = Size(6f * u, 10.5f * u),
                cornerRadius = CornerRadius(3f * u),
                style = Stroke(sw),
            )
            // Angles run clockwise from three o'clock, so 0 to 180 degrees draws the lower half of
            // an 11-unit circle as the cradle, with its bottom at y 15 where the stem begins.
            drawArc(
                color = V.t2,
                startAngle = 0f,
                sweepAngle = 180f,
                useCenter = false,
                topLeft = Offset(4.5f * u, 4f * u),
                size = Size(11f * u, 11f * u),
                style = Stroke(sw, cap = StrokeCap.Round),
            )
            // The stem runs from the cradle down to y 18, where a 6-unit base line centered on x
            // 10 closes the glyph.
            drawLine(
                color = V.t2,
                start = Offset(10f * u, 15f * u),
                end = Offset(10f * u, 18f * u),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = V.t2,
                start = Offset(7f * u, 18f * u),
                end = Offset(13f * u, 18f * u),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
        }
        // Stop glyph, shown while recording.
        Box(
            modifier = Modifier
                .size(10.dp)
                .graphicsLayer {
                    alpha = rec
                    val s = 0.6f + 0.4f * rec
                    scaleX = s
                    scaleY = s
                }
                .background(V.t2, RoundedCornerShape(2.dp)),
        )
    }
}

@Composable
private fun DictationStatus(dict: DictationController, reduced: Boolean) {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        val lvl by animateFloatAsState(dict.level, if (reduced) snap() else spring(), label = "lvl")
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // There is one bar for each entry in DictationRules.bars. Passing k to barScale lets
            // bars differ at the same level.
            for (k in DictationRules.bars) {
                Box(
                    modifier = Modifier
                        .size(width = 3.dp, height = 14.dp)
                        .graphicsLayer {
                            // scaleY stretches about the layer's default center origin, so each
                            // bar grows up and down from the row's middle. At level 0 the ratio
                            // reported below is 1.
                            scaleY = DictationRules.barScale(lvl, k)
                            // Reports each bar's scale relative to its resting scale.
                            LayoutProbe.meter?.invoke(
                                "dictation-bar-$k",
                                scaleY / DictationRules.barScale(0f, k),
                            )
                        }
                        .background(V.t2, RoundedCornerShape(2.dp)),
                )
            }
        }
        // w holds the measured width in pixels and is 0 until the first size change.
        var w by remember { mutableIntStateOf(0) }
        val p by animateFloatAsState(if (dict.recording) 1f else 0f, if (reduced) snap() else tween(), label = "p")
        // Underline that slides in from the middle of the measured width.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { w = it.width }
                .graphicsLayer {
                    alpha = p
                    // At p 0 the box sits half the width to the right, for example 150 when w is
                    // 300; at p 0.5 it sits at 75, and at p 1 it is in place. With reduced motion
                    // it stays put and only fades.
                    translationX = if (reduced) 0f else (1f - p) * w / 2f
                },
        )
    }
}
