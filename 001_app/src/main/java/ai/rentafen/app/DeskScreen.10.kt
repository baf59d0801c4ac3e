/*
 * Renders the desk's call row: a fixed-width main call button on the left and a flexible area for
 * controls and status text on the right. Both halves choose their content from the phone state
 * returned by shownPhone and from the desk's call phase. Taps go to DeskEngine. Suspending actions
 * (call, hang up, switch line) run in a coroutine scope tied to this composable. Answer, decline,
 * connect, mute and route are called directly.
 */
package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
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

@Composable
private fun CallBlock(engine: DeskEngine, st: DeskUi) {
    val t = LocalVType.current
    val scope = rememberCoroutineScope()
    val card = st.mode == DeskMode.CARD
    val ph = shownPhone(st.phone, st.line)
    val line = st.line
    Row(Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.width(132.dp).probe("desk-call-button")) {
            // Phone state is checked before call phase, so a ringing phone shows Answer even when
            // the phase is IDLE. Connecting or InCall always shows Hang up. Otherwise IDLE shows
            // Call, WRAP_UP shows an inert "Call ended", and any other phase falls through to Hang
            // up.
            when {
                ph is PhoneState.Ringing -> Pill("Answer", false, primary = true) { engine.phoneAnswer() }
                ph is PhoneState.InCall || ph == PhoneState.Connecting ->
                    Pill("Hang up", true, !st.busy) { scope.launch { engine.hangUp() } }
                // Call is enabled only in CARD mode and only while the desk is not busy.
                st.callPhase == CallPhase.IDLE ->
                    Pill("Call", false, card && !st.busy, true) { scope.launch { engine.call() } }
                st.callPhase == CallPhase.WRAP_UP -> Pill("Call ended", false, false) {}
                else -> Pill("Hang up", true, !st.busy) { scope.launch { engine.hangUp() } }
            }
        }
        Spacer(Modifier.width(12.dp))
        Box(
            Modifier.weight(1f).height(40.dp).probe("desk-call-controls"),
            contentAlignment = Alignment.CenterStart,
        ) {
            // InCall and Ringing get their own key rows. Every other phone state, including
            // Connecting, SignedOut and Ready, shows a single status line.
            when (ph) {
                is PhoneState.Ringing -> Row(verticalAlignment = Alignment.CenterVertically) {
                    CallKey("Decline") { engine.phoneDecline() }
                    Spacer(Modifier.width(8.dp))
                    // The switch key appears only when the line allows switching, and it is
                    // disabled while a move is in progress.
                    if (line.canSwitch) {
                        CallKey(line.switchLabel, !line.moving) { scope.launch { engine.switchLine() } }
                        Spacer(Modifier.width(8.dp))
                    }
                    BasicText(
                        phoneLine(ph),
                        Modifier.weight(1f),
                        style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
                is PhoneState.InCall -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Both flag arguments follow !ph.connected, so once connected the key reads
                    // "Connected" with those flags false.
                    CallKey(if (ph.connected) "Connected" else "Connect", !ph.connected, !ph.connected) {
                        engine.phoneConnect()
                    }
                    Spacer(Modifier.width(6.dp))
                    CallKey(if (ph.muted) "Unmute" else "Mute") { engine.phoneMute(!ph.muted) }
                    Spacer(Modifier.width(6.dp))
                    // The switch key takes the slot of the audio-route key, so only one of the two
                    // is shown.
                    if (line.canSwitch) {
                        CallKey(line.switchLabel, !line.moving) { scope.launch { engine.switchLine() } }
                    } else {
                        CallKey(ph.route.label) { engine.phoneRoute() }
                    }
                }
                else -> {
                    // The first matching branch wins, so the IDLE cases come before the inbound
                    // and outbound ones. For example, in IDLE with the phone Ready and a phoneNote
                    // set, the note is shown rather than phoneLine.
                    val line1 = when {
                        st.callPhase == CallPhase.IDLE && ph != PhoneState.SignedOut && ph != PhoneState.Ready -> phoneLine(ph)
                        st.callPhase == CallPhase.IDLE && st.phoneNote != null -> st.phoneNote
                        // The audio hint is shown only when no card is selected and the line is
                        // not the handset. audioLine is called twice here, and the !! relies on
                        // the second call returning the same non-null value.
                        !line.isHandset && st.callPhase == CallPhase.IDLE && st.card == null && audioLine(line) != null ->
                            audioLine(line)!!
                        // A card's opening_line becomes "Open with: …". Without one, a Ready phone
                        // shows its phone line and anything else shows a single space.
                        st.callPhase == CallPhase.IDLE ->
                            st.card?.str("opening_line")?.let { "Open with: $it" }
                                ?: (if (ph == PhoneState.Ready) phoneLine(ph) else " ")
                        // Inbound cases take priority over outbound dialling text. A non-null
                        // engine.phone switches the wording from "your phone" to "your desk line".
                        st.inbound != null && st.callPhase == CallPhase.DIALLING ->
                            if (engine.phone != null) "An inbound call is ringing your desk line. Answer it."
                            else "An inbound call is ringing your phone. Answer it."
                        st.inbound != null && st.callPhase == CallPhase.IN_CALL ->
                            st.inbound.str("opening_line")?.let { "Open with: $it" }
                                ?: "On the line. The caller heard that calls are recorded."
                        st.inbound != null ->
                            if (st.inbound.str("state") == "taken_by_colleague") "A colleague answered this call."
                            else "The inbound call has ended."
                        // A paired line with audio "handset" gets the phone wording. Any other
                        // paired audio gets the headset wording.
                        st.callPhase == CallPhase.DIALLING && line.paired ->
                            if (line.audio == "handset") "Your phone rings first. Answer it there or here, and we connect the client."
                            else "Your headset rings first. Answer it, and we connect the client."
                        st.callPhase == CallPhase.DIALLING ->
                            if (engine.phone != null) "Your desk line rings here first. Answer it, and we connect the client."
                            else "Your phone rings first. Answer it, and we connect the client."
                        st.callPhase == CallPhase.IN_CALL -> "Connected. The call is recorded, as the opening line says."
                        else -> st.call?.str("outcome")?.replace('_', ' ')?.let { "Line result: $it." }
                            ?: "The call has ended."
                    }
                    BasicText(
                        line1,
                        style = t.sans(12.sp, V.t2, lineHeight = 1.3f),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2,
                    )
                }
            }
        }
    }
}
