/*
 * Renders a fixed-height receipt card that holds a fee row, a balance row, a divider and a total
 * line ending in a check glyph. SecureSum builds two SumRow calls and one TickGlyph, and each of
 * them reads its type styles from LocalVType and its colors from V. The whole card carries one
 * accessibility description. Test tags mark each row for UI tests.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The height is applied whether or not a breakdown is present, so the card keeps the same size
 * when empty and when filled; SpaceBetween spreads the rows over this height.
 */
private val SECURE_SUM_HEIGHT = 148.dp

/**
 * Fixed-height receipt panel showing the fee row, the balance row and the total of an optional
 * [SecureBreakdown]; with no breakdown the panel stays empty.
 */
@Composable
private fun SecureSum(b: SecureBreakdown?) {
    val t = LocalVType.current
    // With a breakdown, the description uses totalDescription rather than the visible totalText.
    // With none, it falls back to a fixed prompt.
    Column(
        modifier = Modifier.fillMaxWidth().height(SECURE_SUM_HEIGHT).probe("secure-sum")
            .clip(RoundedCornerShape(V.RCard)).background(V.S1)
            .padding(horizontal = 14.dp, vertical = 10.dp)
            .semantics { contentDescription = b?.let { "${it.feeText} fee, ${it.balanceText} balance left to pay, ${it.totalDescription}" } ?: "Review the secure sum before the terminal asks for payment" },
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        if (b != null) {
            SumRow(b.feeLabel, b.feeText, "rentafen-secure-fee")
            // The balance value is followed by the due text, without its leading "Pay ".
            val terminalSuffix = b.balanceDueText?.let { " · ${it.removePrefix("Pay ")}" }.orEmpty()
            // For example, balanceText "€40" with balanceDueText "Pay at terminal" shows "€40 · at
            // terminal". A due text without that prefix is kept whole, and a null due text leaves
            // just "€40".
            SumRow(b.balanceLabel, b.balanceText + terminalSuffix, "rentafen-secure-balance")
            // A one-dp rule in V.Line separates the two rows from the total.
            Box(Modifier.fillMaxWidth().height(1.dp).background(V.Line))
            Row(
                Modifier.fillMaxWidth()
                    .testTag("rentafen-secure-total"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the total all the width the glyph leaves, so long totals are cut
                // with an ellipsis on one line.
                BasicText(
                    b.totalText,
                    modifier = Modifier.weight(1f),
                    style = t.sans(13.5.sp, V.T1, FontWeight.SemiBold, 1.3f),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                TickGlyph(V.Voice)
            }
        }
    }
}

/** A small check glyph drawn in [c]. */
@Composable
private fun TickGlyph(c: Color) {
    Canvas(Modifier.size(15.dp)) {
        val w = size.width; val h = size.height
        val path = Path().apply {
            // The points are fractions of the canvas, so on 15dp they fall near (2.1, 7.8), (6,
            // 11.7) and (12.9, 4.2) dp: a short stroke down, then a long one up.
            moveTo(w * 0.14f, h * 0.52f); lineTo(w * 0.40f, h * 0.78f); lineTo(w * 0.86f, h * 0.28f)
        }
        // The stroke width is converted to pixels inside the draw scope, so its thickness follows
        // screen density.
        drawPath(path, c, style = Stroke(width = 1.5.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/** One FEE / BALANCE receipt row — label left, value right, tagged with [tag]. */
@Composable
private fun SumRow(label: String, value: String, tag: String) {
    val t = LocalVType.current
    val rowDescription = "$label, $value"
    Row(
        modifier = Modifier.fillMaxWidth().testTag(tag).semantics {
            contentDescription = rowDescription
        },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The value is not weighted, so Row measures it first. The label then gets at most the
        // remaining width, without stretching to fill it, and is ellipsized if too little is left.
        BasicText(
            label,
            modifier = Modifier.weight(1f, fill = false),
            style = t.mono(9.sp, V.T4),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
        BasicText(
            value,
            style = t.mono(10.2.sp, V.T2),
            maxLines = 1,
            softWrap = false,
        )
    }
}
