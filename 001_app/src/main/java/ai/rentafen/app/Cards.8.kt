/*
 * Renders a price estimate card from a JSON object, showing a route title, a date and passenger
 * line, an overall price range, one range bar per category, up to three action chips and a note.
 * EstimateCard reads each field, scales every category's low and high against the largest category
 * high, and hands those fractions to RangeBar. Chip taps go back to the caller as an id and label
 * through onAction.
 */
package ai.rentafen.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlin.math.max

@Composable
private fun Eyebrow(s: String, c: Color) {
    val t = LocalVType.current
    BasicText(s.uppercase(), style = t.mono(10.sp, c, 1.6f))
}

@Composable
private fun Title(s: String) {
    val t = LocalVType.current
    BasicText(s, modifier = Modifier.padding(top = 4.dp), style = t.serif(26.sp))
}

@Composable
private fun Meta(s: String) {
    val t = LocalVType.current
    BasicText(s, modifier = Modifier.padding(top = 3.dp), style = t.sans(13.sp, V.t2))
}

// price figure
@Composable
private fun Figure(amount: String, unit: String) {
    val t = LocalVType.current
    Column(Modifier.padding(top = 12.dp)) {
        BasicText(amount, style = t.serif(36.sp))
        BasicText(unit, modifier = Modifier.padding(top = 2.dp),
            style = t.mono(11.sp, V.t2))
    }
}

@Composable
private fun Note(s: String) {
    val t = LocalVType.current
    BasicText(s, modifier = Modifier.padding(top = 8.dp),
        style = t.sans(11.5f.sp, V.t2, null, 1.4f))
}

@Composable
fun CardActions(actions: List<CardAction>, primary: Boolean = true, top: Dp = 12.dp, onAction: (String, String) -> Unit) {
    if (actions.isEmpty()) return
    val t = LocalVType.current
    FlowRow(modifier = Modifier.padding(top = top)) {
        actions.forEach { a ->
            PressChip(text = a.label, onClick = { onAction(a.id, a.label) },
                modifier = Modifier.padding(end = 6.dp, bottom = 6.dp),
                fg = if (primary) V.voice else V.t,
                bg = V.s2, style = t.sans(11.5f.sp, 500))
        }
    }
}

// price-range bar from low/high fractions
@Composable
private fun RangeBar(lo: Float, hi: Float, color: Color) {
    Canvas(Modifier.fillMaxSize()) {
        // The track is a 3px strip across the full width, centred vertically, and the range is
        // drawn over it at 5px tall.
        val w = size.width; val h = size.height; val y = h / 2f
        drawRect(V.s3, topLeft = Offset(0f, y - 1.5f), size = Size(w, 3f))
        // Fractions are clamped to 0..1 before scaling. For example, lo 0.25 and hi 0.75 on a
        // 200px canvas give a = 50, b = 150 and a 100px bar. When hi is at or below lo, the bar
        // still shows 2px wide.
        val a = lo.coerceIn(0f, 1f) * w; val b = hi.coerceIn(0f, 1f) * w
        drawRect(color, topLeft = Offset(a, y - 2.5f), size = Size(max(2f, b - a), 5f))
    }
}

@Composable
fun EstimateCard(d: JsonObject, onAction: (String, String) -> Unit) {
    val t = LocalVType.current
    val lo = num(d, "price_low")
    val hi = num(d, "price_high")
    val cur = str(d, "currency") ?: "EUR"
    val rows = arr(d, "categories").mapNotNull { it as? JsonObject }
    // The axis falls back to 1.0 when there are no rows or no positive highs, which keeps the
    // divisions below finite.
    val axisMax = rows.maxOfOrNull { num(it, "price_high") ?: 0.0 }?.takeIf { it > 0.0 } ?: 1.0
    // Without a recommended index the first row is highlighted, and an index that matches no row
    // highlights none.
    val recommended = int(d, "recommended") ?: 0
    CardFrame {
        Eyebrow("Estimate", V.voice)
        Title(str(d, "route") ?: "Your route")
        // A missing date or passenger count is dropped rather than shown blank; with both missing,
        // the line is empty.
        Meta(
            listOfNotNull(
                Day.parse(str(d, "departure_date"))?.short,
                int(d, "passengers")?.let { "$it passengers" }
            ).joinToString(" \u00b7 ")
        )
        // The headline range appears only when both ends are present.
        if (lo != null && hi != null) {
            Figure(money(lo, cur) + " \u2013 " + money(hi, cur), "whole aircraft, from recent quotes")
        }
        Spacer(Modifier.height(12.dp))
        // one bar per category, scaled against the highest price
        rows.forEachIndexed { i, r ->
            val l = (num(r, "price_low") ?: 0.0) / axisMax
            val h = (num(r, "price_high") ?: 0.0) / axisMax
            Row(Modifier.fillMaxWidth().height(28.dp), verticalAlignment = Alignment.CenterVertically) {
                BasicText(
                    str(r, "category")?.replace('_', ' ')?.replaceFirstChar { it.uppercase() } ?: "",
                    modifier = Modifier.width(96.dp).padding(end = 8.dp),
                    style = t.sans(12.sp, V.t2, null, 1.2f),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Box(
                    Modifier.weight(1f).height(6.dp).clip(RoundedCornerShape(3.dp)).background(V.s3)
                ) {
                    // RangeBar fills this Box, so the bar's length follows the width left after
                    // the 96dp label.
                    RangeBar(l.toFloat(), h.toFloat(), if (i == recommended) V.voice else V.t3)
                }
            }
        }
        // Non-primitive entries and JSON nulls are dropped, and if none remain three default
        // labels are used. Only the first three become chips, with ids estimate_0, estimate_1 and
        // so on by position.
        val acts = arr(d, "actions")
            .mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            .ifEmpty { listOf("Yes, find me options", "Lower budget", "Pass this to the team") }
        CardActions(acts.take(3).mapIndexed { i, a -> CardAction("estimate_$i", a) }, onAction = onAction)
        Note(str(d, "note") ?: "No operator is contacted until you say yes.")
    }
}

// ── helpers ──

fun money(v: Double, currency: String): String {
    // Only EUR, in any letter case, gets the euro sign; every other currency gets the dollar sign.
    val sym = if ((currency.uppercase()) == "EUR") "€" else "$"
    // The amount is rounded to whole units before grouping, and the separator comes from the
    // default locale's %,d formatting.
    return sym + "%,d".format(kotlin.math.round(v).toLong()).replace(',', ',')
}
