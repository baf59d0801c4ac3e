/*
 * Draws parts of a secure screen in Compose from the view objects passed in, and holds no state of
 * its own. The operator line reads text styles from LocalVType and fades between two layouts, one
 * for a named operator and one for a reserved slot. Test tags mark each layout so tests can tell
 * them apart.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The aggregate of a secure breakdown. A non-empty [SecureBreakdown.sumText] is published as the
 *  content description. */
@Composable
private fun SecureSum(b: SecureBreakdown?) {
    // If b or its sumText is null, the column stays empty and only its padding takes space.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .semantics {
                // Only a non-empty sum text becomes the description.
                b?.sumText?.takeIf { it.isNotEmpty() }?.let { contentDescription = it }
            }
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // An empty sumText still draws a blank text, but it gives no content description.
        b?.sumText?.let { BasicText(it) }
    }
}

/** One labelled value of the sum, tagged with [tag]. */
@Composable
private fun SumRow(label: String, value: String, tag: String) {
    // SpaceBetween puts the label at the start edge and the value at the end edge.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        BasicText(label)
        BasicText(value)
    }
}

/** The operator line: either the named operator or the reserved slot, tagged accordingly. */
@Composable
private fun SecureOperatorLine(sec: SecureView) {
    val t = LocalVType.current
    // The key is only whether a name exists, so a change from one name to another swaps the text
    // without a fade. While the old content fades out, it still reads the current sec, so the
    // named branch can see a null name; orEmpty then shows blank text instead.
    Crossfade(targetState = sec.operatorName != null) { shown ->
        val tag =
            if (shown) "rentafen-secure-operator-named"
            else "rentafen-secure-operator-reserved"
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 14.dp, vertical = 8.dp)
                .testTag(tag),
            verticalArrangement = Arrangement.Center,
        ) {
            // With maxLines 1 and an ellipsis, long names stay on a single line.
            BasicText(
                text = if (shown) sec.operatorName.orEmpty() else sec.operatorSlotLabel,
                style = t.sans(
                    13.5.sp,
                    if (shown) V.T1 else V.T2,
                    if (shown) FontWeight.Medium else FontWeight.Normal,
                    1.3f,
                ),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            BasicText(
                text = if (shown) sec.operatorTail.orEmpty() else sec.operatorSlotSub,
                style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
