package ai.rentafen.app

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The phone as JSON, for the phones to exchange. */
fun phoneJson(p: PhoneState): JsonObject = buildJsonObject {
    // Ringing writes only its kind, so the caller text never crosses the wire and phoneOf rebuilds
    // it with a fixed label.
    when (p) {
        PhoneState.SignedOut -> put("kind", "signed_out")
        PhoneState.SigningIn -> put("kind", "signing_in")
        PhoneState.Ready -> put("kind", "ready")
        is PhoneState.Ringing -> put("kind", "ringing")
        PhoneState.Connecting -> put("kind", "connecting")
        is PhoneState.InCall -> {
            put("kind", "in_call")
            put("muted", p.muted)
            put("connected", p.connected)
            // Written lowercase; phoneOf matches it ignoring case and falls back to EARPIECE for
            // an unknown route.
            put("route", p.route.name.lowercase())
        }
        is PhoneState.Ended -> {
            put("kind", "ended")
            put("reason", p.reason)
        }
        is PhoneState.Failed -> {
            put("kind", "failed")
            put("reason", p.message)
        }
    }
}

/** Rebuild a phone from the wire. Unknown or missing reads as no phone. */
fun phoneOf(o: JsonObject?): PhoneState? {
    if (o == null) return null
    // A missing or unknown kind yields null, not a default state.
    return when (o.str("kind") ?: return null) {
        "signed_out" -> PhoneState.SignedOut
        "signing_in" -> PhoneState.SigningIn
        "ready" -> PhoneState.Ready
        "ringing" -> PhoneState.Ringing("Northgate desk")
        "connecting" -> PhoneState.Connecting
        "ended" -> PhoneState.Ended(o.str("reason") ?: "Call ended.")
        "failed" -> PhoneState.Failed(o.str("reason") ?: "The line dropped.")
        "in_call" -> PhoneState.InCall(
            muted = o.bool("muted") ?: false,
            route = AudioRoute.entries.firstOrNull { it.name.equals(o.str("route"), ignoreCase = true) }
                ?: AudioRoute.EARPIECE,
            connected = o.bool("connected") ?: false,
        )
        else -> null
    }
}

/** The line applied over [prev]. Only `me` falls back to [prev] when the message omits it. */
fun lineOf(o: JsonObject?, prev: LineUi = LineUi()): LineUi {
    // With no message nothing changes. With one, every field but me is taken as sent, so an
    // omitted note or audio clears it, and omitted flags read false.
    if (o == null) return prev
    val me = o.str("me") ?: prev.me
    // The other phone's side of the line.
    val side = if (me == "handset") "desk" else "handset"
    return prev.copy(
        me = me,
        audio = o.str("audio"),
        paired = o.bool("paired") ?: false,
        other = o.obj(side)?.let { phoneOf(it.obj("phone")) },
        note = o.str("note"),
        moving = o.bool("moving") ?: false,
    )
}

/** True while the phone is ringing, connecting or in a call. */
fun PhoneState.active(): Boolean =
    this is PhoneState.Ringing || this == PhoneState.Connecting || this is PhoneState.InCall

/** What this phone turns to next: follow the line if it is on another device and this one is
 *  free, but never rip this one's own call away. */
fun shownPhone(mine: PhoneState, line: LineUi): PhoneState {
    // Takes the other phone's call only when this one is idle. This is the same test as relays, so
    // keep the two in step.
    if (!mine.active() && line.other?.active() == true) return line.other
    // A carried connection marks this phone's call as connected.
    if (mine is PhoneState.InCall && line.carriedConnected) return mine.copy(connected = true)
    return mine
}

/** True while this phone's call is one the relay is carrying, not one on this device. */
fun relays(mine: PhoneState, line: LineUi): Boolean = !mine.active() && line.other?.active() == true

/** The verb to relay for a pressed key, or null when the shown phone's state doesn't allow it. */
fun relayVerb(key: String, shown: PhoneState): String? = when (key) {
    "hang_up" -> if (shown.active()) "hang_up" else null
    "answer" -> if (shown is PhoneState.Ringing) "answer" else null
    "mute" -> (shown as? PhoneState.InCall)?.let { if (it.muted) "unmute" else "mute" }
    "connect" -> if (shown is PhoneState.InCall && !shown.connected) "connect" else null
    "decline" -> if (shown is PhoneState.Ringing) "decline" else null
    else -> null
}

/** Apply a verb the other phone pressed. Acts only if this phone is still in the state that made
 *  the press sensible. Returns what was done, or null if nothing was. */
fun applyPress(verb: String, phone: DeskPhone): String? {
    // State is read once. Each verb acts only if it still fits, so a stale or repeated press does
    // nothing and returns null. Connect works by sending the digit 1 on the call.
    val p = phone.state.value
    return when (verb) {
        "answer" -> p.takeIf { it is PhoneState.Ringing }?.let { phone.answer(); "answered" }
        "hang_up" -> p.takeIf { it.active() }?.let { phone.hangUp(); "hung_up" }
        "mute" -> (p as? PhoneState.InCall)?.takeIf { !it.muted }?.let { phone.setMute(true); "muted" }
        "unmute" -> (p as? PhoneState.InCall)?.takeIf { it.muted }?.let { phone.setMute(false); "unmuted" }
        "connect" -> (p as? PhoneState.InCall)?.takeIf { !it.connected }?.let { phone.dtmf("1"); "connected" }
        "decline" -> p.takeIf { it is PhoneState.Ringing }?.let { phone.decline(); "declined" }
        else -> null
    }
}

/** The line about where calls ring, shown only while paired. */
fun audioLine(line: LineUi): String? {
    if (!line.paired) return null
    // Moving outranks the audio text; a set note replaces either.
    if (line.moving) return line.note ?: "Moving the call…"
    return line.note ?: when (line.audio) {
        "handset" -> "Calls ring your phone. Tap Headset to take them here."
        "desk" -> "Calls ring your headset. Tap Phone to use your phone."
        else -> null
    }
}

/** The status line shown on the handset. */
fun handsetLine(line: LineUi, mine: PhoneState): String {
    // A note overrides every other status, even a live call.
    line.note?.let { return it }
    // This phone's own call comes first.
    if (mine.active()) return phoneLine(mine)
    if (line.other?.active() == true) return "The call is on your headset. Tap Phone to take it here."
    // Audio "desk" means calls ring the headset; any other audio value gets the ring-here text.
    if (mine == PhoneState.Ready) return if (line.audio == "desk")
        "Paired. Calls ring your headset now; tap Phone to ring here."
    else "Paired with your desk. Calls ring here; the details are on your screen."
    return phoneLine(mine)
}
