package ai.rentafen.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.Strokes

/**
 * Bottom action row for the last card. Null by default, in which case no footer is drawn.
 */
val LocalCardFooter = compositionLocalOf<(@Composable () -> Unit)?> { null }
// Height shared by card buttons.
private val CARD_BUTTON_HEIGHT = 46.dp
// Gap between card action rows.
private val CARD_ACTION_GAP = 8.dp
/**
 * Tap handler for a call card row, taking the number to call and the operator. Null by default.
 */
val LocalCallCardTap =
    compositionLocalOf<((to: String, operator: JsonObject) -> Unit)?> { null }

/** Switch dispatcher: renders [card] with the card composable for its kind. */
@Composable
fun AgentCard(card: Card, onAction: (label: String, value: String) -> Unit) {
    val d = card.data
    // Unknown kinds draw nothing, so a new kind needs a branch here and a matching one in
    // cardIsFramed.
    when (card.kind) {
        "aircraft" -> AircraftCard(d)
        "broker", "escalate" -> BrokerCard(d)
        "change" -> ChangeCard(d, onAction)
        "estimate" -> EstimateCard(d, onAction)
        "option", "quote" -> QuoteCard(d, onAction)
        "contract" -> SimpleCard("AGREEMENT", str(d, "title") ?: "Your charter agreement",
            str(d, "status") ?: str(d, "stage"), str(d, "note"))
        "trip" -> TripCard(d, onAction)
        "compare" -> CompareCard(d, onAction)
        "emptyleg" -> EmptyLegCard(d, onAction)
        "livestatus" -> LiveStatusCard(d)
        "call_offer" -> CallOfferCard(d)
        else -> Unit
    }
}

/**
 * The themed card shell every agent card renders inside. When [last] is set and a footer is
 * provided through [LocalCardFooter], it is pinned below a hairline rule.
 */
@Composable
private fun CardFrame(
    last: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    val footer = LocalCardFooter.current
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(V.RCard))
            .background(V.S2)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        content()
        // The footer needs both the last flag and a provided footer, so earlier cards in a run
        // never repeat the action row.
        if (last && footer != null) {
            Spacer(Modifier.height(12.dp))
            // A full-width hairline rule separates the card content from the footer.
            Box(Modifier.fillMaxWidth().height(Strokes.hairline).background(V.Line))
            footer()
        }
    }
}

/**
 * Whether [card] draws the shell.
 */
fun cardIsFramed(card: Card): Boolean {
    // Kinds not listed, including any unknown kind that AgentCard skips, count as unframed. An
    // option or quote card counts as framed only with a non-empty options array or an
    // operator_question object, and compare only when CompareView.from parses its data.
    return when (card.kind) {
        "option", "quote" -> arr(card.data, "options").isNotEmpty() || obj(card.data, "operator_question") != null
        "estimate", "broker", "change", "aircraft", "contract", "trip", "emptyleg", "livestatus", "escalate", "call_offer" -> true
        "compare" -> CompareView.from(card.data) != null
        else -> false
    }
}
