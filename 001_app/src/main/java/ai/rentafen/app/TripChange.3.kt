/*
 * Draws one fixed-height, rounded settings row with the label on the left and caller-supplied
 * value content pushed to the trailing edge.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Fixed height of a change row.
private val CHANGE_ROW = 44.dp

// A fixed-height row: the label on the left, the value content aligned to the end.
@Composable
private fun ChangeRow(label: String, tag: String, value: @Composable () -> Unit) {
    // The current type set from LocalVType provides the sans style used for the label.
    val t = LocalVType.current
    // Clipping comes before background so the fill takes the 12dp rounded shape, and padding comes
    // after it so the fill spans the full width while content is inset 14dp.
    Row(
        probe(Modifier.fillMaxWidth().height(CHANGE_ROW), "change-row-$tag").clip(RoundedCornerShape(12.dp)).background(V.s2).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // One line with an ellipsis keeps the label from growing past the fixed 44dp height.
        BasicText(label, style = t.sans(14.sp, V.t2, lineHeight = 1.2f), overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives this box the width left after the label and the 12dp spacer, and
        // CenterEnd aligns the value to the right edge.
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterEnd) { value() }
    }
}
