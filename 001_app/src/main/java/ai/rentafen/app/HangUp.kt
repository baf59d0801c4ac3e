package ai.rentafen.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ClientCallEngine.hangUp(ref: String?) {
    if (ref == null) {
        // No call ref yet - just clear the strip.
        if (_state.value.onStrip) { endLine(); set(ClientCallState.Idle) }
        return
    }
    val r = tool("app_call_hang_up", buildJsonObject { put("call_ref", ref) })
    poll?.cancel()
    // The server's reply is applied only when it carries a state.
    if (r.ok && str(r.result, "state") != null) {
        apply(r.result)
        // apply() may already have taken the call off the strip, so the line is ended only if it
        // is still shown.
        if (_state.value.onStrip) { endLine(); set(ClientCallState.Ended("Call ended.")) }
    } else {
        // A failed hang-up or a reply without a state still ends the call locally.
        endLine(); set(ClientCallState.Ended("Call ended."))
    }
}
