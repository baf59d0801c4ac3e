package ai.rentafen.app

/** Answer an incoming call-back with the ringing state's call_ref. */
suspend fun answerRingCall(cc: ClientCall, call: ClientCallState) {
    // This cast throws ClassCastException unless the state is Ringing.
    val callRef = (call as ClientCallState.Ringing).callRef
    cc.answerRing(callRef)
}
