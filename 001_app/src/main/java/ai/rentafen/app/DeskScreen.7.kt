/*
 * Renders the desk screen's caller summary and mode-driven status block from one DeskUi snapshot.
 * WhoTheyAre picks an eyebrow, then shows the inbound caller, a blank line or a name with a detail
 * line read from the card's JSON fields. TripBlock crossfades on st.mode and fills three text
 * lines from stateEyebrow, stateHeadline and stateDetail. Those three map each DeskMode either to
 * fixed copy or to fields of the shift, break, fill and message state.
 */
package ai.rentafen.app

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.serialization.json.JsonObject
import net.seq1.kit.ui.motionTween

@Composable
private fun WhoTheyAre(st: DeskUi, engine: DeskEngine) {
    val t = LocalVType.current
    val card = st.card
    Column {
        Eyebrow(
            when {
                st.inbound != null -> "Who is calling"
                card?.str("kind") == "operator" -> "Who you are calling"
                else -> "Who they are"
            },
        )
        Spacer(Modifier.height(6.dp))
        // The inbound caller is shown only while no card is loaded; once a card exists, it wins
        // over st.inbound.
        if (card == null && st.inbound != null) {
            InboundCaller(st.inbound)
        } else if (card == null) {
            // Blank placeholder line while no card is loaded.
            BasicText(" ", style = t.sans(15.sp))
        } else {
            // The name falls back from operator_name to client_first_name, then to the fixed "The
            // client".
            val name = card.str("operator_name") ?: card.str("client_first_name") ?: "The client"
            val isClient = card.str("kind") != "operator"
            // listOfNotNull drops absent fields. For example, intent_score 7 with attempt 1 gives
            // just "intent 7", because an attempt is shown only above 1. client_profile appears
            // only on client cards, with underscores turned into spaces.
            val bits = listOfNotNull(
                card.str("client_profile")?.replace('_', ' ')?.takeIf { isClient },
                card.int("intent_score")?.let { "intent $it" },
                card.str("client_local_time")?.let { "their time $it" },
                card.int("attempt")?.takeIf { it > 1 }?.let { "attempt $it" },
            )
            BasicText(
                text = name,
                maxLines = 1,
                style = t.sans(16.sp, color = V.T1, weight = FontWeight.Medium, lineHeight = 1.25f),
            )
            // With no bits, a single space stands in, so the second line is still laid out rather
            // than given empty text.
            BasicText(
                text = bits.joinToString(" · ").ifEmpty { " " },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = t.sans(12.sp, color = V.T3, lineHeight = 1.3f),
            )
        }
    }
}

/* ── the trip block: crossfades between desk modes ─── */

@Composable
private fun TripBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    // The fade is keyed on mode alone and runs as a 240 ms tween. Changes within one mode, such as
    // a new fill title, swap the text without a fade.
    Crossfade(targetState = st.mode, animationSpec = motionTween(240), label = "desk-trip") { mode ->
        Column {
            BasicText(
                text = stateEyebrow(mode),
                softWrap = false,
                style = t.sans(10.5.sp, color = V.T4, lineHeight = 1.2f),
            )
            BasicText(
                text = stateHeadline(st),
                style = t.sans(20.sp, color = V.T1, weight = FontWeight.Medium, lineHeight = 1.3f),
                modifier = Modifier.padding(top = 6.dp),
            )
            BasicText(
                text = stateDetail(st),
                style = t.sans(14.sp, color = V.T2, lineHeight = 1.65f),
                modifier = Modifier.padding(top = 10.dp),
            )
        }
    }
}

/**
 * INBOUND has an eyebrow here, but stateHeadline and stateDetail fall to their else branches for
 * it and return empty text. Any unlisted mode gets a blank eyebrow.
 */
private fun stateEyebrow(m: DeskMode): String = when (m) {
    DeskMode.LOADING -> "Loading"
    DeskMode.INBOUND -> "Inbound call"
    DeskMode.NO_SHIFT -> "No shift"
    DeskMode.NOT_STARTED -> "Your shift"
    DeskMode.READY -> "Ready"
    DeskMode.BREAK -> "Break"
    DeskMode.FILL -> "Fill work"
    DeskMode.QUEUE_EMPTY -> "Queue empty"
    DeskMode.SHIFT_ENDED -> "Shift ended"
    else -> " "
}

private fun stateHeadline(st: DeskUi): String {
    val shift = st.shift
    return when (st.mode) {
        DeskMode.LOADING -> "One moment."
        DeskMode.NO_SHIFT -> "No shift is open for you now."
        DeskMode.NOT_STARTED ->
            "Your shift runs ${deskClock(shift?.str("starts_at"))} to ${deskClock(shift?.str("ends_at"))}."
        DeskMode.READY -> "Press Next for your first call."
        // The lunch flag changes only the wording; both branches show breakUntil.
        DeskMode.BREAK -> if (st.lunch) "Lunch until ${deskClock(st.breakUntil)}." else "Break until ${deskClock(st.breakUntil)}."
        DeskMode.FILL -> st.fill?.str("title") ?: "A short piece of fill work."
        DeskMode.QUEUE_EMPTY -> "Nothing to call right now."
        DeskMode.SHIFT_ENDED -> "Thank you. That is the shift done."
        else -> ""
    }
}

private fun stateDetail(st: DeskUi): String = when (st.mode) {
    DeskMode.LOADING -> " "
    DeskMode.NO_SHIFT -> st.message ?: "Your next shift is in the day plan."
    DeskMode.NOT_STARTED -> "Press Start when you are ready. The day plan shows your appointments and breaks."
    DeskMode.READY -> "Next always serves the call that matters most now. There is nothing to sort or pick."
    DeskMode.BREAK -> "Step away from the screen. Next brings you back when the break is over."
    // For example, detail "Tidy notes" with cap_minutes 15 gives "Tidy notes About 15 minutes,
    // then press Next."; with neither field present the result is "".
    DeskMode.FILL -> listOfNotNull(
        st.fill?.str("detail"),
        st.fill?.int("cap_minutes")?.let { "About $it minutes, then press Next." },
    ).joinToString(" ")
    // A message from state replaces the default advice.
    DeskMode.QUEUE_EMPTY -> st.message ?: "Press Next in a few minutes, or end the shift if the day is done (you are paid for the time)."
    DeskMode.SHIFT_ENDED -> st.progressLine ?: "See you next time."
    else -> ""
}
