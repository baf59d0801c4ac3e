/*
 * Renders the body of two card kinds in a column: a call offer built from the card's JSON fields,
 * and an empty-leg flight offer built from route, departure, aircraft, seat and price fields.
 * Call-offer taps pass through callOfferCardTap together with the card data, while the empty leg
 * sends its one fixed action straight to onAction.
 */
package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

@Composable
internal fun ColumnScope.callOfferCardContent(
    d: JsonObject, actions: List<CardAction>,
    tap: (String, String) -> Unit, t: VType
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A small dot in front of the eyebrow marks an offer that is available.
        if (d.bool("available") == true) {
            Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(V.voice))
            Spacer(Modifier.width(6.dp))
        }
        BasicText(
            cardCopy(d.str("eyebrow")).orEmpty().uppercase(),
            style = t.eyebrow(if (d.bool("available") == true) V.voice else V.t3),
        )
    }
    // The spacer and the description are both skipped when cardCopy returns null.
    cardCopy(d.str("description"))?.let {
        Spacer(Modifier.height(8.dp))
        BasicText(it, style = t.sans(14.sp, V.t2, lineMult = 1.45f))
    }
    // remember is keyed on tap and d, so the same callback survives recomposition until either
    // changes.
    CardActions(actions, onAction = remember(tap, d) { { key, command -> callOfferCardTap(tap, d, key, command) } })
    Note(d.str("note"))
}

// ── EMPTY LEG ───────────────────────────────────────────────────────────
@Composable
internal fun ColumnScope.emptyLegCardContent(d: JsonObject, onAction: (String, String) -> Unit) {
    Eyebrow("Empty leg", V.signal)
    // A missing code leaves that side of the arrow blank.
    Title("${d.str("origin_code").orEmpty()}  →  ${d.str("destination_code").orEmpty()}")
    // Missing parts are dropped, so a card with only seats = 6 shows "6 seats" with no separators.
    val when_ = listOfNotNull(Day.parse(d.str("departs_from"))?.let { it.short }, d.str("aircraft_type"), d.int("seats")?.let { "$it seats" })
    Meta(when_.joinToString(" · "))
    // The price row only appears when the card carries a price.
    d.num("price")?.let {
        // The currency falls back to GBP when the card gives none.
        Figure(money(it, d.str("currency") ?: "GBP"), "whole aircraft")
    }
    CardActions(listOf(
        CardAction("hold_emptyleg", "Hold it", "Please hold this empty leg"),
    ), onAction = onAction)
    Note("It can move if the original flight changes.")
}
