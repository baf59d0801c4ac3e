/*
 * Builds the inbound find controls from a JSON snapshot (`ib`) and the desk UI state, and passes
 * field edits and the search to engine functions. The fields can be edited only while the inbound
 * state is "connected" and no enquiry is recorded. The Find pill also needs tries left, no busy
 * flag and all three fields filled. The search runs in a coroutine from the composition scope, and
 * the status text is worked out from the same live, left and not-found values.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Inbound find section: three entry fields above a find pill and a status line.
@Composable
private fun InboundFind(engine: DeskEngine, st: DeskUi, ib: JsonObject) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val connected = str(ib, "state") == "connected"
    // Comparing to true means a missing or null "enquiry_recorded" counts as not recorded.
    val recorded = bool(ib, "enquiry_recorded") == true
    val live = connected && !recorded
    // A missing "finds_left" falls back to 3, so the count reads 3 tries until the payload
    // supplies one.
    val left = int(ib, "finds_left") ?: 3
    // isNotBlank rejects whitespace-only input, so a field holding only spaces still keeps Find
    // disabled.
    val canFind = live && left > 0 && !st.busy &&
        st.inForm.first.isNotBlank() && st.inForm.from.isNotBlank() && st.inForm.to.isNotBlank()

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The three entry fields share one row in equal thirds.
        Row(
            modifier = probe(Modifier.fillMaxWidth().height(40.dp), "desk-inbound-fields"),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            InField("First name", st.inForm.first, enabled = live, modifier = Modifier.weight(1f),
                onChange = { inboundFindFirstChanged(engine, it) })
            InField("From", st.inForm.from, enabled = live, modifier = Modifier.weight(1f),
                onChange = { inboundFindFromChanged(engine, it) })
            InField("To", st.inForm.to, enabled = live, modifier = Modifier.weight(1f),
                onChange = { inboundFindToChanged(engine, it) })
        }

        Spacer(Modifier.height(8.dp))

        // Find at a fixed width. The remaining count shares the row and
        // truncates with an ellipsis.
        Row(
            modifier = Modifier.fillMaxWidth().height(34.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = probe(Modifier.width(132.dp), "desk-inbound-find"),
                contentAlignment = Alignment.TopStart,
            ) {
                // After a not-found result the pill loses its primary styling but stays enabled
                // while tries remain.
                Pill("Find", primary = !st.inboundNotFound, enabled = canFind,
                    onClick = { scope.launch { inboundFindSearch(engine) } })
            }
            Spacer(Modifier.width(12.dp))
            // Branch order matters: not live wins, so a recorded enquiry with 0 finds left shows a
            // single space, not the no-tries message.
            val remaining = when {
                !live -> " "
                left <= 0 -> "No tries left. Take it as a new enquiry."
                // For example, left = 1 gives "No single trip. 1 try left, or record it below."
                st.inboundNotFound -> "No single trip. $left ${if (left == 1) "try" else "tries"} left, or record it below."
                else -> "$left ${if (left == 1) "try" else "tries"} left"
            }
            // weight(1f) takes the width left after the 132dp pill and 12dp gap, and the text
            // wraps to two lines before the ellipsis.
            BasicText(
                text = remaining,
                modifier = Modifier.weight(1f),
                style = t.sans(12.sp, V.T3, lineHeight = 1.3f),
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}
