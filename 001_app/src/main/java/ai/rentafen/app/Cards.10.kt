/*
 * Renders an aircraft as a card from a loosely typed JSON object. Each field is read separately
 * and is shown only when present, so a partial payload still produces a card. Type styles come
 * from LocalType. The small composables here add their own spacing, so AircraftCard only chooses
 * the order of the rows.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

@Composable
private fun Card(children: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(6.dp, RoundedCornerShape(18.dp), clip = false)
            .clip(RoundedCornerShape(18.dp))
            .background(V.PAPER)
            .border(1.dp, V.LINE, RoundedCornerShape(18.dp))
            .padding(18.dp, 18.dp),
        content = children,
    )
}

@Composable
private fun Eyebrow(text: String, color: Color = V.T2) {
    BasicText(
        text = text,
        style = LocalType.current.mono(10.sp, color, letter = 4.sp),
    )
}

@Composable
private fun Title(text: String) {
    Spacer(Modifier.height(6.dp))
    BasicText(text = text, style = LocalType.current.serif(24.sp))
}

@Composable
private fun Meta(text: String?) {
    // The early return comes before the Spacer, so a null text adds no empty gap; Note below works
    // the same way.
    text ?: return
    Spacer(Modifier.height(4.dp))
    BasicText(text = text, style = LocalType.current.sans(13.sp, V.T2, lineHeight = 1.4f))
}

@Composable
private fun Note(text: String?) {
    text ?: return
    Spacer(Modifier.height(10.dp))
    BasicText(text = text, style = LocalType.current.serif(13.sp, V.T2, FontStyle.Italic))
}

@Composable
private fun AircraftCard(d: JsonObject) {
    val t = LocalType.current
    CardFrame {
        // Underscores become spaces, so "light_jet" reads "light jet". The label falls back to
        // "Aircraft" when no category string is read.
        Eyebrow(str(d, "category")?.replace('_', ' ') ?: "Aircraft")
        // Whichever of manufacturer and model is present is joined with one space, so a lone model
        // shows without a leading blank.
        Title(listOfNotNull(str(d, "manufacturer"), str(d, "model")).joinToString(" "))
        Meta(str(d, "description"))
        // Only the specs present in the payload are shown
        val specs = listOfNotNull(
            int_(d, "seats_max")?.let { "Seats" to (int_(d, "seats_min")?.let { lo -> "$lo\u2013$it" } ?: it.toString()) },
            int_(d, "range_nm")?.let { "Range" to "${thousands(it.toLong())} nm" },
            (int_(d, "cruise_speed_kts") ?: int_(d, "cruise_kts"))?.let { "Cruise" to "$it kts" },
            str(d, "flight_time")?.let { "Flight time" to it },
        )
        // In the list above, seats_min 4 with seats_max 8 gives "4–8", and seats_max alone gives
        // "8". A seats_min without seats_max adds no row. cruise_speed_kts is preferred over
        // cruise_kts.
        if (specs.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            // Label and value are each kept to one ellipsized line, so long text cannot overflow
            // the fixed 44dp cell.
            PairedGrid(specs, hGap = 0.dp, cellHeight = 44.dp) { (k, v), m ->
                Column(m) {
                    BasicText(
                        k,
                        style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    BasicText(
                        v,
                        style = t.serif(18.sp),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }
            }
        }
        // Only the first reason is shown. Entries that are not primitives or have null content are
        // dropped before it is picked.
        Note(
            obj(d, "recommendation")?.let { arr(it, "reasons") }
                ?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
                ?.firstOrNull()
        )
    }
}

/**
 * Groups digits from the right by reversing twice. For 1234567 the reversed string is "7654321",
 * which chunks to "765,432,1" and reverses back to "1,234,567".
 */
fun thousands(n: Long): String = n.toString().reversed().chunked(3).joinToString(",").reversed()
