/*
 * Renders the desk confirmation row in one of four layouts, chosen by the state string s: option
 * pills with a confirm button, a refusal message, a pending countdown with undo, or a confirmed
 * notice. Option picks call DeskEngine directly, while confirm, undo and changed-mind actions are
 * launched as coroutines in the given scope. The busy flag in DeskUi is passed to every active
 * pill. Reading nowMs.value during composition makes the countdown recompose whenever that state
 * changes.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

// Content of the confirmation row for the confirm state `s`.
@Composable
private fun confirmRowContent(
    card: JsonObject?,
    st: DeskUi,
    confirm: JsonObject?,
    t: VType,
    engine: DeskEngine,
    scope: CoroutineScope,
    nowMs: MutableState<Long>,
    s: String,
) {
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        when (s) {
            "available" -> {
                // Letters come from the card's "options" array. Entries that are not objects or
                // have no letter are dropped, and at most three are shown.
                val letters = card?.let { arr(it, "options") }.orEmpty()
                    .mapNotNull { (it as? JsonObject)?.let { o -> str(o, "letter") } }.take(3)
                // Without an explicit pick, the first letter is treated as chosen, so letters [A,
                // B] with no pick give A. With no letters, effective is null and the confirm pill
                // gets false for its last flag.
                val effective = st.confirmOption ?: letters.firstOrNull()
                letters.forEach { l ->
                    Box(probe(Modifier, "desk-confirm-option-$l")) {
                        // Picking calls the engine directly, without a coroutine.
                        Pill(l, effective == l, !st.busy, onClick = { engine.pickConfirmOption(l) })
                    }
                }
                // The weighted spacer pushes the confirm button to the row's end.
                Spacer(Modifier.weight(1f))
                Box(probe(Modifier.widthIn(min = 128.dp), "desk-confirm-button"), contentAlignment = Alignment.CenterEnd) {
                    Pill(
                        if (effective != null) "Confirm option $effective" else "Confirm",
                        true, effective != null && !st.busy,
                    ) {
                        scope.launch { confirmPicked(engine) }
                    }
                }
            }
            "refused" -> {
                // The Confirm pill is shown with both flags false. A missing refusal falls back to
                // a single space.
                Pill("Confirm", false, false) {}
                BasicText(confirm?.let { str(it, "refusal") } ?: " ", Modifier.weight(1f),
                    t.sans(12.sp, V.t2, lineHeight = 1.3f), maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            "pending" -> {
                val optionLetter = confirm?.let { str(it, "option_letter") } ?: ""
                // Counts down the seconds left to undo, shown as m:ss.
                val left = confirmSecondsLeft(card, st.confirmFetchedAt, nowMs.value)
                // For example, left = 75 gives "1:15" and left = 5 gives "0:05".
                val clock = "${left / 60}:${(left % 60).toString().padStart(2, '0')}"
                // Once left is zero or less, the text changes to the handover message. Undo still
                // depends only on busy.
                val line = if (left > 0) "Option $optionLetter confirmed. Undo for $clock." else "Option $optionLetter confirmed. Handing over now."
                BasicText(
                    line,
                    probe(Modifier.weight(1f), "desk-confirm-countdown"),
                    t.sans(13.sp, V.t1, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Box(probe(Modifier, "desk-confirm-undo")) {
                    Pill("Undo", false, !st.busy) { scope.launch { undoConfirm(engine) } }
                }
            }
            "confirmed" -> {
                val optionLetter = confirm?.let { str(it, "option_letter") } ?: ""
                // The confirmed state reuses the undo probe tag, but here the pill calls
                // clientChangedMind instead of undoConfirm.
                BasicText("Option $optionLetter confirmed. The system takes it from here.", Modifier.weight(1f),
                    t.sans(13.sp, V.t1, lineHeight = 1.3f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Box(probe(Modifier, "desk-confirm-undo")) {
                    Pill("Client changed their mind", false, !st.busy) { scope.launch { clientChangedMind(engine) } }
                }
            }
            else -> Spacer(Modifier.weight(1f))
        }
    }
}
