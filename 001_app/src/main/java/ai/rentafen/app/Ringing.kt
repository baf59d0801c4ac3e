package ai.rentafen.app

import kotlinx.coroutines.delay

suspend fun ClientCallEngine.ringing(window: Long, callRef: String) {
    // The window is in seconds, so 30 becomes a 30,000 ms delay.
    delay(window * 1000)
    // Matching callRef stops an older timer from ending a newer call.
    val st = _state.value
    // Only a call still ringing at the deadline has gone unanswered.
    if (st is ClientCallState.Ringing && st.callRef == callRef) {
        set(ClientCallState.Ended("You missed the call-back. You can book another time from the call card."))
    }
}
