package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable private fun StatusLine(st: DeskUi) {
    val t = LocalVType.current
    val msg = when {
        // Order matters: an error outranks every other message, and an inbound call outranks the
        // loading and card prompts.
        st.error != null -> st.error
        // With an inbound call on the desk, describe that call rather
        // than the card's call prompts.
        st.inbound != null && (st.mode == DeskMode.INBOUND || st.mode == DeskMode.CARD) ->
            inboundStatus(st)
        st.mode == DeskMode.LOADING -> "Loading your desk…"
        // This `when` has no else, so every CallPhase needs its own prompt here before it
        // compiles.
        st.mode == DeskMode.CARD -> when (st.callPhase) {
            CallPhase.IDLE -> "Read the card, then Call."
            CallPhase.DIALLING -> "Ringing your phone, then the client."
            CallPhase.IN_CALL -> "On the call."
            CallPhase.WRAP_UP -> "Call ended. Pick the outcome, then Next."
        }
        else -> null
    }
    // The fixed height keeps the slot's space even when msg is null and nothing is drawn, so
    // content below doesn't shift as messages come and go.
    Box(
        modifier = probe(Modifier.fillMaxWidth().height(DeskSlots.status), "desk-status"),
        contentAlignment = Alignment.CenterStart,
    ) {
        // Only errors use V.signal; long messages are cut to one ellipsized line.
        if (msg != null) BasicText(msg, modifier = a11yLive(Modifier), style = t.sans(13.sp, if (st.error != null) V.signal else V.t3), maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

@Composable private fun Eyebrow(text: String) {
    val t = LocalVType.current
    // uppercase() with no locale argument is locale-invariant, so the label reads the same on
    // every device language.
    BasicText(text.uppercase(), modifier = a11yHeading(Modifier), style = t.eyebrow())
}

@Composable private fun WhoYouAre(st: DeskUi) {
    val t = LocalVType.current
    val c = st.card
    // The lead names the card's persona when it has one, else speaks
    // for Rentafen.
    val human: String? = c?.obj("persona")?.str("name")
    Column {
        Eyebrow("Who you are")
        Spacer(Modifier.height(6.dp))
        BasicText(
            text = if (human != null) "You are $human, Rentafen." else "You speak for Rentafen.",
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = t.serif(19.sp),
        )
        // The tone card in plain words. A blank keeps the line reserved
        // like the serif lead so the card can't jump on first paint.
        BasicText(
            text = c?.str("tone_card") ?: " ",
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = t.sans(12.sp, V.t3, lineHeight = 1.3f),
        )
    }
}
