package ai.rentafen.app

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Renders the inbound object's choices as a wrapping row of pill chips under a label; when enabled
 * is false the chips are drawn at 40% opacity and ignore taps.
 */
@Composable
private fun InboundChoices(
    ib: JsonObject,
    enabled: Boolean,
    onPick: (tripRef: String) -> Unit,
) {
    val t = LocalVTokens.current
    // A missing or non-array "choices" value yields an empty list, and any element that is not a
    // JSON object is dropped, so the label can appear with no chips under it.
    val choices = (ib["choices"] as? JsonArray)?.mapNotNull { it as? JsonObject }.orEmpty()
    // The label falls back to fixed text when "phrase" is absent.
    FormLabel(str(ib, "phrase") ?: "Here's what I found. Tap the one you want and I'll send a request to be priced.")
    // Each choice becomes a tappable chip; tapping hands its trip_ref to onPick.

    val choiceChip: @Composable (c: JsonObject, m: Modifier) -> Unit = { c, m ->
        val label = str(c, "label") ?: "A trip"
        Box(
            modifier = m
                .fillMaxSize()
                .clip(RoundedCornerShape(V.rPill))
                .border(1.dp, V.line2, RoundedCornerShape(V.rPill))
                .graphicsLayer { alpha = if (enabled) 1f else 0.4f }
                .clickable(enabled = enabled) {
                    // A choice with no trip_ref stays tappable but calls nothing, so onPick only
                    // ever receives a real reference.
                    str(c, "trip_ref")?.let(onPick)
                }
                .testTag("rentafen-inbound-choice-" + tagSlug(label))
                .semantics { contentDescription = label }
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.CenterStart
        ) {
            // Labels are cut to one line with an ellipsis, since the chip's height is fixed at
            // 34dp.
            BasicText(
                label,
                style = t.sans(12.sp, V.t1, FontWeight.Medium, lineHeight = 1.2f),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }

    FieldGrid {
        WrapRow {
            for (c in choices) {
                // Each chip takes a weighted share of the row at a fixed height, and fillMaxSize
                // inside the chip makes its border fill that slot.
                choiceChip(c, Modifier.fieldWeight().height(34.dp))
            }
        }
    }
}

/**
 * Each input shows the value held in st.fieldOverrides under the same key that its edit writes
 * through engine.setInboundField, so what it displays follows whatever the engine puts into that
 * state.
 */
@Composable
private fun InboundFind(engine: DeskEngine, st: DeskUi, ib: JsonObject) {
    val phrase = str(ib, "phrase") ?: "Tell me where and when, and I'll find fares."
    FormLabel(phrase)
    FieldGrid {
        HGroup(
            modifier = Modifier
                .fieldWeight()
                .testTag("rentafen-inbound-from"), spacing = 6.dp
        ) {
            FormInput(
                st.fieldOverrides["first"].orEmpty(),
                { engine.setInboundField("first", it) },
                placeholder = "First name",
                modifier = Modifier.fieldWeight()
            )
            // The route fields pass query = true, which the first-name field does not.
            FormInput(
                st.fieldOverrides["from"].orEmpty(),
                { engine.setInboundField("from", it) },
                placeholder = "BNE", query = true,
                modifier = Modifier.fieldWeight()
            )
            FormInput(
                st.fieldOverrides["to"].orEmpty(),
                { engine.setInboundField("to", it) },
                "DXB",
                query = true,
                modifier = Modifier.fieldWeight()
            )
        }
    }
}

/**
 * Like the two helpers after it, this forwards the raw text unchanged under a fixed key ("date",
 * "return" or "pax"), with no parsing or checking here.
 */
private fun inboundGoalDate(engine: DeskEngine, it: String) {
    engine.setInboundField("date", it)
}

private fun inboundGoalReturn(engine: DeskEngine, it: String) {
    engine.setInboundField("return", it)
}

private fun inboundGoalPax(engine: DeskEngine, it: String) {
    engine.setInboundField("pax", it)
}
