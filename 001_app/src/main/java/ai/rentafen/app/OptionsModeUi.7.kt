package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Extension on RowScope, so it can only sit in a Row and takes its share of the width by weight.
 * Solid buttons fill with V.t1 and use V.ink text; the others are transparent with a V.line2
 * outline.
 */
@Composable
private fun RowScope.LeadButton(label: String, solid: Boolean, tag: String, weight: Float, onClick: () -> Unit) {
    val t = LocalVType.current
    // clip comes before background and clickable so the fill and the press ripple stay inside the
    // pill; padding is applied last, so the whole 42dp box stays tappable.
    Box(Modifier.weight(weight).height(42.dp).testTag(tag)
        .clip(RoundedCornerShape(V.rPill))
        .background(if (solid) V.t1 else Color.Transparent)
        .border(1.dp, if (solid) Color.Transparent else V.line2, RoundedCornerShape(V.rPill))
        .clickable(onClickLabel = label, onClick = onClick)
        .semantics { contentDescription = label }
        .padding(horizontal = 12.dp),
        contentAlignment = Alignment.Center) {
        // Label is centred across the full width of the button.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            FitLine(label, t.sans(14.sp, if (solid) V.ink else V.t1, FontWeight.Medium, 1.2f)
                .copy(textAlign = TextAlign.Center), 11f)
        }
    }
}
