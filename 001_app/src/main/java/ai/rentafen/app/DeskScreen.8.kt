/*
 * Renders a trip card from a loose JSON object: a reference eyebrow, the route, a facts line, up
 * to three priced options in a fixed-height block, and a closing note. Each optional field has its
 * own fallback, so absent keys show placeholder text instead of failing.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
private fun CardTrip(card: JsonObject) {
    val t = LocalVType.current
    Eyebrow("The trip · ${str(card, "trip_ref").orEmpty()}")
    Spacer(Modifier.height(6.dp))
    val route = strs(card, "route").joinToString(" → ").ifEmpty { "Route to confirm" }
    BasicText(route, maxLines = 1, overflow = TextOverflow.Ellipsis,
        style = t.serif(20.sp))
    val facts = listOfNotNull(
        strs(card, "dates").joinToString(", ").takeIf { it.isNotEmpty() },
        int_(card, "pax")?.let { "$it passengers" },
        str(card, "category"),
    )
    BasicText(facts.joinToString(" · ").ifEmpty { " " }, maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = t.sans(13.sp, V.t2, lineHeight = 1.3f))
    Spacer(Modifier.height(6.dp))
    // Up to three options, one line each.
    val options = arr(card, "options").filterIsInstance<JsonObject>().take(3)
    Column(Modifier.height(66.dp)) {
        // The price is total_line if present, else currency plus grouped all_in_price; trim drops
        // the leading space when currency is absent, so 1234567.4 gives "1,234,567 all in".
        options.forEach { o ->
            val price = str(o, "total_line")
                ?: num(o, "all_in_price")?.let {
                    "${(str(o, "currency") ?: "")} ${it.thousands()}".trim() + " all in"
                } ?: "price to come"
            FitLine(
                "${str(o, "letter") ?: "·"}  " +
                    (str(o, "aircraft_type") ?: str(o, "category") ?: "Aircraft") + " · " + price,
                t.sans(13.sp, V.t1, lineHeight = 1.3f), 10f,
            )
        }
        if (options.isEmpty())
            BasicText("No options sent yet.",
                style = t.sans(13.sp, V.t3, lineHeight = 1.3f))
    }
    val note = str(card, "call_back_note")
        ?: str(card, "last_client_message")?.let { "They said: “$it”" } ?: " "
    // The colour follows which branch produced the note, so only a call-back note uses V.t1 and
    // the quoted client message or blank uses V.t3.
    val noteC = if (str(card, "call_back_note") != null) V.t1 else V.t3
    BasicText(note, maxLines = 2, overflow = TextOverflow.Ellipsis,
        style = t.sans(12.sp, noteC, lineHeight = 1.3f))
}

// Rounds to a whole number and groups its digits in threes with commas.
private fun Double.thousands(): String {
    // Math.rint rounds halves to even, so 2.5 becomes 2 and 3.5 becomes 4.
    val whole = Math.rint(this).toLong().toString()
    // Reversing lets grouping start from the units digit: "1234567" reverses to "7654321", chunks
    // to "765,432,1" and reverses to "1,234,567".
    return whole.reversed().chunked(3).joinToString(",").reversed()
}
