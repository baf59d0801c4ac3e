// Stand-in for the outside kit net.seq1.kit, written from the project's callers (only the members they use).
package net.seq1.kit.ui

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.nestedscroll.NestedScrollConnection
import androidx.compose.ui.input.nestedscroll.NestedScrollSource
import androidx.compose.ui.input.nestedscroll.nestedScroll
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt

/** How far the header of a [HideOnScrollFrame] is pushed up. */
class HideOnScrollState {
    internal var offsetPx by mutableFloatStateOf(0f)
    internal var heightPx by mutableFloatStateOf(0f)

    /** 0 = header fully shown, 1 = fully hidden. */
    val hiddenFraction: Float get() = if (heightPx <= 0f || offsetPx >= 0f) 0f else (-offsetPx / heightPx).coerceAtMost(1f)

    internal val connection = object : NestedScrollConnection {
        override fun onPreScroll(available: Offset, source: NestedScrollSource): Offset {
            offsetPx = (offsetPx + available.y).coerceIn(-heightPx, 0f)
            return Offset.Zero
        }
    }
}

@Composable
fun rememberHideOnScrollState(): HideOnScrollState = remember { HideOnScrollState() }

/**
 * A header that slides away as the content scrolls down and comes back on scrolling up; [pinned]
 * rides under it and stays at the top. [content] gets the top space to leave for both.
 */
@Composable
fun HideOnScrollFrame(
    state: HideOnScrollState,
    headerHeight: Dp,
    headerColor: Color,
    modifier: Modifier,
    pinnedHeight: Dp,
    pinned: (@Composable () -> Unit)?,
    header: @Composable () -> Unit,
    content: @Composable (top: Dp) -> Unit,
) {
    state.heightPx = with(LocalDensity.current) { headerHeight.toPx() }
    val shift = { IntOffset(0, state.offsetPx.roundToInt()) }
    Box(modifier.fillMaxSize().nestedScroll(state.connection)) {
        content(headerHeight + (if (pinned != null) pinnedHeight else 0.dp))
        if (pinned != null) {
            Box(Modifier.offset { shift() + IntOffset(0, state.heightPx.roundToInt()) }
                .fillMaxWidth().height(pinnedHeight).background(headerColor)) { pinned() }
        }
        Box(Modifier.offset { shift() }.fillMaxWidth().height(headerHeight).background(headerColor)) { header() }
    }
}

/** Fades the trailing edge of a horizontally scrolling row while more lies beyond it. */
fun Modifier.scrollFadeEnd(state: ScrollState): Modifier = this
    .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
    .drawWithContent {
        drawContent()
        if (state.canScrollForward) {
            val fade = 24.dp.toPx()
            drawRect(
                Brush.horizontalGradient(listOf(Color.Black, Color.Transparent), size.width - fade, size.width),
                blendMode = BlendMode.DstIn,
            )
        }
    }
