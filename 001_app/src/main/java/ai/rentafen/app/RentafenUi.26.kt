package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun StatusNow(
    tl: Timeline?,
    stageLine: String?,
    stageMine: Boolean,
    modifier: Modifier,
) {
    val t = LocalVType.current
    // A stage line outranks the timeline, so a stage line also hides the step detail line below.
    val step = if (stageLine != null) null else tl?.current
    Row(
        modifier
            .fillMaxWidth()
            .height(64.dp)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(18.dp), contentAlignment = Alignment.Center) {
            Box(Modifier.size(18.dp).clip(CircleShape).background(V.voiceSoft))
            // Inner dot is lit while a step or our own stage line is shown
            Box(
                Modifier.size(10.dp).clip(CircleShape).background(
                    if (step == null && (stageLine == null || !stageMine))
                        V.t3 else V.voice,
                ),
            )
        }
        Spacer(Modifier.width(12.dp))
        // The weight gives the text all width left after the dot, so long lines ellipsize instead
        // of overflowing.
        Column(Modifier.weight(1f)) {
            // A null timeline means status is not known yet, while a timeline with no current step
            // means every step is finished.
            val head = stageLine ?: step?.label ?: if (tl == null) "Checking your trip status" else "All steps done"
            BasicText(
                head,
                style = t.sans(15.sp, V.t1, FontWeight.Medium, 1.3f),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The detail is capitalised only for display; an empty detail still renders an empty
            // line.
            step?.detail?.let {
                BasicText(
                    it.replaceFirstChar { c -> c.uppercase() },
                    style = t.sans(12.5.sp, V.t3, lineHeightMul = 1.3f),
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}
