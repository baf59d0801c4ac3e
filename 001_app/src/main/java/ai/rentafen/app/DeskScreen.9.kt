package ai.rentafen.app

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject

// Goal card: inbound mode with an inbound message defers to InboundGoal;
// otherwise the card's goal line plus at most two "good handling" hints.
@Composable
private fun GoalBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val card: JsonObject? = st.card
    if (st.mode == DeskMode.INBOUND && st.inbound != null) {
        InboundGoal(engine, st, st.inbound)
        // Returning keeps the regular goal column from drawing too.
        return
    }
    Column {
        Eyebrow("What to achieve")
        Spacer(Modifier.height(6.dp))
        // A missing card or goal_line still draws a single space rather than skipping the goal
        // line.
        BasicText(
            card?.str("goal_line") ?: " ",
            style = t.sans(15.sp, V.T1, FontWeight.Medium, 1.3f),
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
        // A null card or missing good_handling draws no hints; longer lists show only their first
        // two, one line each.
        card?.strs("good_handling")?.take(2)?.forEach {
            BasicText(
                "\u00b7 $it",
                style = t.sans(12.sp, V.T2, lineHeight = 1.3f),
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
