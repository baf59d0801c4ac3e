package ai.rentafen.app

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Drives one live call start-to-finish, driven only through engine actions
 *  (the same buttons a person at the desk would press).
 *  Returns the diagnostics gathered along the way. */
internal suspend fun driveLiveCall(
    engine: DeskEngine,
    phone: DeskPhone,
    holdSeconds: Int,
    step: (String, Boolean) -> Unit,
): JsonObject {
    // 1. The call rings.
    var waitedMs = 0
    // Polls every 250 ms for up to 90 s, and stops early if the call has already reached wrap-up.
    while (engine.state.value.phone !is PhoneState.Ringing &&
        waitedMs < 90_000 &&
        engine.state.value.callPhase != CallPhase.WRAP_UP
    ) {
        delay(250); waitedMs += 250
    }
    val ringing = engine.state.value.phone is PhoneState.Ringing
    step("live_phone_rang", ringing)
    if (!ringing) {
        return buildJsonObject {
            put("rang", false)
            put("phone", engine.state.value.phone.toString())
        }
    }

    // 2. Pick up. 3. Let the whisper play out.
    engine.phoneAnswer()
    waitedMs = 0
    while (engine.state.value.phone !is PhoneState.InCall && waitedMs < 20_000) {
        delay(250); waitedMs += 250
    }
    step("live_phone_answered", engine.state.value.phone is PhoneState.InCall)
    // Fixed wait so the whisper can play before its speech frames are sampled.
    delay(9_000)
    val desk = phone as? DesktopDeskPhone
    val whisperCheck = desk?.audioStats()
    // Passes when the phone is not a DesktopDeskPhone, since there are then no audio stats to
    // check.
    step("live_whisper_heard", whisperCheck == null || whisperCheck.inboundSpeechFrames > 50)

    // 4. Connect the customer. 5. Talk a little; mute round trip.
    engine.phoneConnect()
    delay(500)
    val connected = (engine.state.value.phone as? PhoneState.InCall)?.connected == true
    step("live_connect_sent", connected)
    // Half the hold time in milliseconds, spent once before the mute check and once after the
    // route check; holdSeconds = 20 gives 10_000 ms each.
    val half = holdSeconds * 500L
    delay(half)
    engine.phoneMute(true)
    delay(1_000)
    val muted = (engine.state.value.phone as? PhoneState.InCall)?.muted
    engine.phoneMute(false)
    delay(300)
    val unmuted = (engine.state.value.phone as? PhoneState.InCall)?.muted == false
    step("live_mute_round_trip", muted == true && unmuted)

    // 6. Route key: the audio route must change when more than one route is available.
    val routeBefore = (engine.state.value.phone as? PhoneState.InCall)?.route
    engine.phoneRoute()
    delay(500)
    val routeAfter = (engine.state.value.phone as? PhoneState.InCall)?.route
    // With fewer than two routes there is nothing to switch to, so the step passes.
    step("live_route_key", phone.routes().size < 2 || (routeBefore != null && routeAfter != null && routeBefore != routeAfter))

    delay(half)
    val mid = desk?.audioStats()
    val callId = engine.state.value.call?.let { str(it, "call_id") }

    // 7. Hang up with the customer still there.
    engine.hangUp()
    delay(1_500)
    val end = desk?.audioStats()
    step("live_phone_hung_up", engine.state.value.phone is PhoneState.Ended)
    if (end != null) {
        // Two-way media moved during the call.
        step("live_two_way_rtp", end.bytesSent > 20_000 && end.bytesReceived > 20_000)
        step("live_inbound_audio_measured", end.inboundSpeechFrames > 100)
    }
    return buildJsonObject {
        put("rang", true)
        callId?.let { put("call_id", it) }
        (end ?: mid).also { s ->
            if (s != null) {
                // End-of-call stats are preferred; the mid-call sample is used only when the end
                // sample is null.
                put("inbound_frames", s.inboundFrames)
                put("inbound_speech_frames", s.inboundSpeechFrames)
                put("inbound_peak_rms", s.inboundPeakRms.toInt())
                put("outbound_frames_pushed", s.outboundFramesPushed)
                put("rtp_bytes_sent", s.bytesSent)
                put("rtp_bytes_received", s.bytesReceived)
                put("rtp_packets_received", s.packetsReceived)
            }
        }
        whisperCheck?.let { put("whisper_speech_frames", it.inboundSpeechFrames) }
    }
}
