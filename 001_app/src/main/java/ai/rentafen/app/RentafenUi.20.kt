/*
 * Builds the trip screen as one scroll: a header with a hero placeholder, the recommendation line
 * and a call-to-action, then the options pane as the bottom bar. The call-to-action plays a
 * confirm haptic and calls engine.revealOptions(). A zero-height-content anchor records its y
 * offset into paneTopPx. A launched effect keyed on st.revealOptions, st.pane and
 * st.optionsPaneShown reads that offset and the shared scroll state, scrolls the pane into view,
 * then calls engine.optionsRevealed().
 */
package ai.rentafen.app

import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Train
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.reduceMotion

/** Recommendation and options pane on one scrolling canvas. */
@Composable
private fun TripCanvas(engine: RentafenEngine, st: AppState, platform: RentafenPlatform) {
    val t = LocalVType.current
    val trip = st.homeTrip
    val today = engine.today()
    val scroll = rememberScrollState()
    val reduced = reduceMotion()
    // Where the options pane begins within the canvas; together with the status-bar inset it sets
    // how far the reveal scrolls.
    val paneTopPx = remember { mutableStateOf<Float?>(null) }
    val density = LocalDensity.current
    val statusTopPx = WindowInsets.safeDrawing.getTop(density)
    // Once the options are to be revealed and the options pane is shown, wait two frames for layout,
    // then scroll the pane's top edge to just below the status bar and report the reveal.
    LaunchedEffect(st.revealOptions, st.pane, st.optionsPaneShown) {
        if (st.revealOptions && st.pane == TripPane.OPTIONS && st.optionsPaneShown) {
            // The two frames give onGloballyPositioned and scroll.maxValue a chance to reflect the
            // layout after the pane is shown.
            withFrameNanos { }; withFrameNanos { }
            val paneTop = paneTopPx.value
            // If the anchor has not been positioned, the reveal is still reported without
            // scrolling, so every path through the effect ends with optionsRevealed().
            if (paneTop == null) { engine.optionsRevealed(); return@LaunchedEffect }
            // Example: scroll 200, anchor at 1500, top inset 80 and strip plus 8dp at 60px give
            // 1560. With maxValue 1200 this is clamped to 1200, and a negative result becomes 0.
            val desired = (scroll.value + paneTop - statusTopPx -
                with(density) { (PANE_STRIP + 8.dp).toPx() }).toInt()
                .coerceIn(0, scroll.maxValue)
            // With reduced motion the scroll jumps straight to the target instead of animating.
            if (reduced) { scroll.scrollTo(desired); engine.optionsRevealed(); return@LaunchedEffect }
            // animateScrollTo suspends until the 700 ms tween ends, so optionsRevealed() follows
            // the animation.
            scroll.animateScrollTo(desired, tween(700, easing = V.ease))
            engine.optionsRevealed()
        }
    }
    // om is null whenever trip is null, and the bottom bar renders nothing unless both are
    // present.
    val om = trip?.let { optionsMode(st.homeJourney, st.homeOptions, st.requestedId) }
    ScrollingScreen(
        "trip",
        header = {
            // ── recommendation: hero image + one-liner + view-options CTA ──
            Box(
                Modifier.fillMaxWidth().heightIn(min = 360.dp).background(t.rule),
                contentAlignment = Alignment.BottomStart,
            ) {
                GlyphIcon(
                    Icons.Filled.Train,
                    stringResource(R.string.cd_hero_image), Modifier.align(Alignment.Center).size(64.dp), t.inkMuted.copy(alpha = 0.5f))
            }
            Column(Modifier.padding(horizontal = 22.dp, vertical = 24.dp), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                // Sizes scale with rentafenTypeSize(): a factor of 1.2 gives 31.2sp text on a 36sp
                // line height.
                Text(recommendationOneLiner(trip), fontFamily = V.display, fontSize = (26 * rentafenTypeSize()).sp, fontWeight = FontWeight.Medium, lineHeight = (30 * rentafenTypeSize()).sp, color = t.ink)
                BridgingCta(
                    phrase = when {
                        // Branches are tried in order and the first match wins. No fixtures with
                        // today.m below 4 fall through to AFTER_RECOMMENDATION.
                        st.fixtures.isEmpty() && today.m >= 4 -> bridgingPhrase(BridgingKind.NONE_IN_HIRE)
                        // Only the two listed outlook strings pick the favourable phrase. Any
                        // other outlook with fixtures present takes the next branch.
                        st.fixtures.isNotEmpty() && canonicalOutlook(trip) in setOf("flights-cheap", "flights-spike") ->
                            bridgingPhrase(BridgingKind.PLAYOFFS_FAVOURABLE)
                        st.fixtures.isNotEmpty() -> bridgingPhrase(BridgingKind.PLAYOFFS_LIVE)
                        else -> bridgingPhrase(BridgingKind.AFTER_RECOMMENDATION)
                    },
                    onClick = {
                        platform.haptic(Haptic.Confirm); engine.revealOptions()
                    },
                )
            }
        },
        state = scroll,
        stripHeight = PANE_STRIP,
        bottomBar = {
            if (trip != null && om != null) OptionsPane(om, st, engine)
        },
    ) {
        // ── anchor at the head of the options pane; its position sets how far the reveal scrolls ──
        Box(Modifier.height(PANE_STRIP).onGloballyPositioned { paneTopPx.value = it.positionInParent().y })
    }
}
