package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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

/**
 * One step as a dot and label. The fixed 22dp height and a single ellipsized line keep every row
 * the same size, however long the text.
 */
@Composable
private fun AnswerStepRow(s: AnswerStep) {
    val t = LocalVType.current
    Row(Modifier.fillMaxWidth().height(22.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        // now is checked before done, so a step flagged both is styled as current.
        Box(Modifier.size(8.dp).clip(CircleShape).background(when {
            s.now -> V.voice; s.done -> V.t2; else -> V.line2
        }))
        Spacer(Modifier.width(10.dp))
        // Same precedence as the dot; only the current step gets medium weight.
        BasicText(s.text, style = t.sans(12.5.sp, when {
            s.now -> V.t1; s.done -> V.t2; else -> V.t3
        }, if (s.now) FontWeight.Medium else FontWeight.Normal, 1.30f),
            maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
