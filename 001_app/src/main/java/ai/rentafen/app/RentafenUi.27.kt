/*
 * Composables for a key/value list row and a rounded pill button, both styled with text styles
 * read from LocalVType. Pill picks its fill, text and border colours from its voice and solid
 * flags, and dims and disables itself when enabled is false.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun InfoRow(k: String, v: String) {
    val t = LocalVType.current
    // The key takes all width left after the value through weight(1f), so a long key is squeezed
    // while the value keeps its natural width.
    Row(
        Modifier.fillMaxWidth().height(48.dp).drawBottomLine(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(k, style = t.sans(14.sp, V.t3), modifier = Modifier.weight(1f))
        BasicText(v, style = t.sans(14.sp, V.t1))
    }
}

@Composable
fun Pill(
    label: String,
    solid: Boolean,
    enabled: Boolean = true,
    voice: Boolean = false,
    hPad: Dp = 14.dp,
    minWidth: Dp = Dp.Unspecified,
    onClick: () -> Unit,
) {
    val t = LocalVType.current
    // voice is checked before solid, so voice = true with solid = true still gets the voice
    // colours.
    val bg =
        when {
            voice -> V.voice
            solid -> V.t1
            else -> Color.Transparent
        }
    val fg =
        when {
            voice -> V.onVoice
            solid -> V.ink
            else -> V.t1
        }
    // Only the outlined variant draws a visible border.
    val border = if (solid || voice) Color.Transparent else V.line2
    // The test tag is built from the label through tagSlug. clip comes before background so the
    // fill follows the rounded shape, and padding comes after clickable so the padded area is
    // tappable too.
    Box(
        Modifier.testTag("rentafen-pill-${tagSlug(label)}")
            .height(34.dp)
            .widthIn(min = minWidth)
            .graphicsLayer { if (!enabled) this.alpha = 0.45f }
            .clip(RoundedCornerShape(V.rPill))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(V.rPill))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = hPad),
        contentAlignment = Alignment.Center,
    ) {
        BasicText(
            label,
            style = t.sans(13.sp, color = fg, weight = FontWeight.Medium, tracking = 1.2f),
            maxLines = 1,
        )
    }
}
