package ai.rentafen.app

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// ── Structured cards ──────────────────────────────────────────────────────────

/**
 * Body of a quote card: category, aircraft type, a meta line, the all-in
 * price when present, and the action chips.
 */
@Composable
private fun ColumnScope.quoteCardContent(o: JsonObject, onAction: (String, String) -> Unit) {
    val profile = obj(o, "aircraft_profile")
    val category = profile?.let { str(it, "category") }
    Eyebrow((category ?: "Option").replace('_', ' '))
    Title(str(o, "aircraft_type") ?: "Aircraft")

    val year = int(o, "year")
    val refurb = str(o, "cabin_refurbished")
    val seats = profile?.let { int(it, "seats") }
    // Only present parts are joined, so year 2015 and 8 seats give "2015 · 8 seats". If all are
    // absent, the line is empty.
    Meta(
        listOfNotNull(
            year?.toString(),
            refurb?.let { "refurbished $it" },
            seats?.let { "$it seats" },
        ).joinToString(" · ")
    )

    num(o, "price")?.let { price ->
        val currency = str(o, "currency") ?: "GBP"
        // The FET suffix appears only when excludes_fet is explicitly true. False or absent leaves
        // just "all-in".
        Figure(money(price, currency), "all-in" + if (bool(o, "excludes_fet") == true) ", excluding FET" else "")
    }

    // Without an option_id the first chip falls back to viewing all options.
    val optionId = str(o, "option_id")
    val actions = buildList {
        add(if (optionId != null) CardAction("choose_option:$optionId", "Request confirmation") else CardAction("view_options", "See your options"))
        val acName = str(o, "aircraft_type") ?: "this option"
        add(CardAction("ask_option", "Ask about it", "Tell me more about the $acName"))
    }
    CardActions(actions, onAction = onAction)
}

/**
 * Body of a compare card: one row per option with its price, the suggested
 * option marked, the reason for the suggestion and a side-by-side action.
 */
@Composable
private fun ColumnScope.compareCardContent(cols: List<CompareColumn>, v: CompareView, onAction: (String, String) -> Unit, t: VType) {
    Eyebrow("${countWord(cols.size).replaceFirstChar { it.uppercase() }} options")
    for (c in cols) {
        Row(Modifier.fillMaxWidth().height(30.dp), verticalAlignment = Alignment.CenterVertically) {
            BasicText(
                c.label,
                modifier = Modifier.weight(1f),
                style = t.sans(14.sp, V.t1, FontWeight.Medium),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            // Every row whose id equals suggestedId gets the marker. If none match, no row is
            // marked.
            if (c.optionId == v.suggestedId) {
                BasicText(text = "OUR PICK", style = t.eyebrow(V.voice))
                Spacer(Modifier.width(10.dp))
            }
            // A column without a price cell shows a dash.
            BasicText(text = c.cells["price"] ?: "—", style = t.serif(17.sp), maxLines = 1)
        }
    }
    Note(v.suggestionReason)
    // The action carries all option ids, comma-separated.
    val ids = v.columns.joinToString(",") { it.optionId }
    CardActions(listOf(CardAction("compare_options:$ids", "Compare side by side")), onAction = onAction)
}

private fun rangeBarGraphicsBlock(p: State<Float>, gl: GraphicsLayerScope) {
    gl.scaleX = rangeBarScale(p)
    // A pivot at the left edge, vertically centred, makes the bar grow rightwards from its start.
    // Scale 0 hides it and 1 is full width.
    gl.transformOrigin = TransformOrigin(0f, 0.5f)
}
private fun MutableState<Boolean>.shown(): Boolean = value
private fun MutableState<Boolean>.shown(v: Boolean) { value = v }
private fun rangeBarScale(p: State<Float>): Float = p.value
