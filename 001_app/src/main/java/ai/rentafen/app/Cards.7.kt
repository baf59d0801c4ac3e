package ai.rentafen.app

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

/** Thousands-separated form of a whole number, eg 12836 -> "12,836". */
fun thousands(n: Long): String {
    val s = kotlin.math.abs(n).toString()
    val out = StringBuilder()
    s.forEachIndexed { i, c ->
        if (i > 0 && (s.length - i) % 3 == 0) out.append(',')
        out.append(c)
    }
    return (if (n < 0) "-" else "") + out.toString()
}

// Returns the string only when it is real display copy: null/blank -> null so the card
// collapses the element instead of showing nothing.
fun cardCopy(s: String?): String? {
    val v = s?.trim().orEmpty()
    if (v.isEmpty()) return null
    // Machine identifiers made only of ASCII letters, digits and underscores (with at least
    // one underscore), like "arrives_15_minutes_early", never paint raw onto a card.
    if ('_' in v && v.all { (it.isLetterOrDigit() && it.code < 128) || it == '_' }) return null
    // Returns the untrimmed original, so surrounding whitespace is kept; the trimmed copy only
    // drives the checks.
    return s
}

/**
 * Single-line text that shrinks its font size, one sp at a time down to [min], until it fits
 * the available width; if it still doesn't fit, it is ellipsized.
 */
@Composable
fun FitLine(s: String, style: TextStyle, min: Float) {
    BoxWithConstraints {
        val measurer = rememberTextMeasurer()
        val maxPx = constraints.maxWidth
        val base = style.fontSize.value
        // Re-measured only when the text, the width or the base size changes.
        val size = remember(s, maxPx, base) {
            var v = base
            // Stops at [min] even if the text still overflows, and the ellipsis covers the rest. A
            // base at or below [min] is used without measuring.
            while (v > min) {
                if (measurer.measure(s, style.copy(fontSize = v.sp), softWrap = false, maxLines = 1).size.width <= maxPx) break
                v -= 1f
            }
            v
        }
        BasicText(
            s,
            Modifier.fillMaxWidth(),
            style = style.copy(fontSize = size.sp),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )
    }
}

private fun Modifier.cardButtonAlpha(enabled: Boolean) = graphicsLayer { alpha = if (enabled) 1f else 0.4f }

// --- trip card -------------------------------------------------------------------------------

@Composable
private fun ColumnScope.tripCardContent(
    origin: String?,
    dest: String?,
    date: String?,
    leg: JsonObject?,
    pax: String?,
    d: JsonObject,
    onAction: (String, String) -> Unit,
) {
    Eyebrow("Your trip")
    Title(listOfNotNull(origin, dest).joinToString("  →  ").ifEmpty { "Your trip" })
    // Null parts drop out with their separators. The leg's type wins over the trip-level type.
    Meta(listOfNotNull(date, leg?.str("time"), pax, (leg?.str("type") ?: d.str("trip_type"))?.replace('_', ' ')).joinToString(" · "))
    CardActions(listOf(CardAction("change_trip", "Change", "I'd like to change this trip")), onAction = onAction)
}
