package ai.rentafen.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.motionTween

/** Row of option chips docked over the bottom of the box, faded in and out with an animated alpha. */
@Composable
fun BoxScope.OptionsChipsLayer(engine: RentafenEngine, st: AppState, inset: Dp) {
    val chips = optionsChips(st)
    // Chips appear only on the trips tab, with no overlay or choice open, and only when the
    // options mode is ASK.
    val shown = chips.isNotEmpty() && st.tab == Tab.TRIPS &&
        !st.compareOpen && !st.statusOpen && !st.feeOpen && !st.cancelOpen &&
        !st.sheetOpen && st.optionDetail == null && st.choose == null &&
        optionsMode(st.homeJourney, st.homeOptions, st.requestedId) == OptionsMode.ASK
    // Fades over 240 ms, and the layer stays composed until the fade-out reaches zero.
    val a by animateFloatAsState(if (shown) 1f else 0f, motionTween(240), label = "options-chips")
    // Nothing is drawn once fully faded out and not meant to be shown.
    if (a == 0f && !shown) return

    // A 56dp backdrop runs from transparent ink at the top to solid ink from 35% down.
    Box(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = inset)
            .fillMaxWidth()
            .height(56.dp)
            .graphicsLayer {
                alpha = a
                // Slides down as it fades, up to 10dp when hidden; at alpha 0.5 the offset is 5dp.
                translationY = (1f - a) * 10.dp.toPx()
            }
            .background(
                Brush.verticalGradient(
                    0f to V.ink.copy(alpha = 0f),
                    0.35f to V.ink,
                    1f to V.ink,
                )
            )
    )

    // Sits 6dp above the inset, so the 32dp row stays inside the backdrop.
    Row(
        Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = inset + 6.dp)
            .fillMaxWidth()
            .height(32.dp)
            .probe("options-chips")
            .graphicsLayer {
                alpha = a
                // The chips slide 12dp, slightly further than the 10dp backdrop.
                translationY = (1f - a) * 12.dp.toPx()
            }
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        chips.forEach { q ->
            val t = LocalVType.current
            // Taps count only while the layer is meant to be shown, so a chip that is still fading
            // out sends nothing.
            Box(
                Modifier
                    .height(30.dp)
                    .testTag("rentafen-options-chip-" + tagSlug(q))
                    .clip(RoundedCornerShape(V.rPill))
                    .background(V.ink)
                    .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                    .clickable(enabled = shown, onClickLabel = q) { engine.sendAsync(q, "options_chip") }
                    .padding(horizontal = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                BasicText(q, style = t.sans(12.sp, V.t1, lineHeight = 1.2f), maxLines = 1)
            }
        }
    }
}
