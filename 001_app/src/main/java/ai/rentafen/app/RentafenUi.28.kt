/*
 * Shared Compose pieces draw their colors and pill radius from V and their text styles from
 * LocalVType: a full-width pill button, a small outlined tag, a hairline divider and a dock inset
 * value. WidePill derives its test tag from the label through tagSlug. When disabled, it fades
 * through a graphics layer and stops taking clicks. DockDivider runs its sized modifier through
 * probe with the caller's tag before painting it.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.seq1.kit.ui.Strokes

/**
 * Full-width pill button, filled when [solid] and outlined otherwise.
 */
@Composable
fun WidePill(
    label: String,
    solid: Boolean,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    // Layer block is rebuilt only when the enabled state changes.
    val pillLayer: GraphicsLayerScope.() -> Unit = remember(enabled) {
        { alpha = if (enabled) 1f else 0.4f }
    }
    // Order matters here: the layer alpha applies to everything after it, so a disabled pill fades
    // as a whole to 0.4. Clip comes before background and clickable, so the fill and the click
    // ripple follow the rounded shape.
    Box(
        modifier = Modifier
            .testTag("rentafen-pill-${tagSlug(label)}")
            .fillMaxWidth()
            .height(52.dp)
            .graphicsLayer(block = pillLayer)
            .clip(RoundedCornerShape(V.RPill))
            .background(if (solid) V.T1 else Color.Transparent)
            .border(1.dp, if (solid) Color.Transparent else V.Line2, RoundedCornerShape(V.RPill))
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The label color flips with solid, V.Ink on the V.T1 fill and V.T1 on a transparent fill,
        // so the text always contrasts with what is behind it.
        BasicText(
            label,
            style = t.sans(
                size = 15.sp,
                color = if (solid) V.Ink else V.T1,
                weight = FontWeight.Medium,
                lineHeightMul = 1.2f,
            ),
        )
    }
}

/**
 * A fixed 26 dp outlined chip with no click handling; its width is the label plus 10 dp of padding
 * on each side.
 */
@Composable
fun SmallTag(label: String) {
    val t = LocalVType.current
    Box(
        modifier = Modifier
            .height(26.dp)
            .clip(RoundedCornerShape(V.RPill))
            .border(1.dp, V.Line2, RoundedCornerShape(V.RPill))
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = t.sans(
                size = 11.5.sp,
                color = V.T2,
                weight = FontWeight.Medium,
                lineHeightMul = 1.2f,
            ),
        )
    }
}

@Composable
fun DockDivider(
    tag: String,
) {
    // The hairline height is set before probe gets the modifier, and the V.Line background is
    // added to whatever probe returns.
    Box(
        probe(
            Modifier
                .fillMaxWidth()
                .height(Strokes.hairline),
            tag,
        ).background(V.Line),
    )
}

/**
 * This is a plain Float rather than a Dp, so any caller has to convert it to a unit.
 */
val FLOATING_DOCK_INSET = 0f
