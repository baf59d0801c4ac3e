package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Pill-shaped call button with a single-line label and a click handler.
@Composable
private fun CallKey(label: String, enabled: Boolean = true, strong: Boolean = false, onClick: () -> Unit) {
    val t = LocalVType.current
    // Modifier order matters here: the alpha layer dims fill, border and label together when
    // disabled, and clicks are then ignored. Clipping before background and clickable keeps the
    // fill and ripple inside the pill. The test tag changes whenever the label changes.
    Box(
        Modifier
            .testTag("rentafen-callkey-${tagSlug(label)}")
            .width(68.dp)
            .height(34.dp)
            .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
            .clip(RoundedCornerShape(V.rPill))
            .background(if (strong) V.voice else Color.Transparent)
            .border(1.dp, if (strong) Color.Transparent else V.line2, RoundedCornerShape(V.rPill))
            .clickable(enabled = enabled, onClick = onClick)
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // With one line in a fixed 68dp box, a long label is cut at the edge rather than wrapped
        // or ellipsized.
        BasicText(
            label,
            style = t.sans(
                12.sp,
                if (strong) V.onVoice else V.t1,
                FontWeight.Medium,
                1.2f,
            ),
            maxLines = 1, overflow = TextOverflow.Clip
        )
    }
}
