/*
 * Collects the desk phone's state until the flow ends or is cancelled. It answers an incoming ring
 * only when a call ref exists, mirrors mute and audio route onto an in-call card, and reports a
 * phone-side end or failure to the hang-up tool.
 */
package ai.rentafen.app

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

suspend fun ClientCallEngine.watchPhone(p: DeskPhone) {
    p.state.collect { ps ->
        when (ps) {
            is PhoneState.Ringing -> if (callRef != null) p.answer()
            is PhoneState.InCall -> (_state.value as? ClientCallState.InCall)?.let {
                // Keep the call card's mute and audio route in step with the phone.
                if (it.muted != ps.muted || it.route != ps.route)
                    set(it.copy(muted = ps.muted, route = ps.route))
            }
            is PhoneState.Ended, is PhoneState.Failed -> if (_state.value is ClientCallState.InCall && callRef != null) {
                val ref = callRef!!
                val r = tool("app_call_hang_up", buildJsonObject { put("call_ref", ref) })
                // If the tool reply is not ok, the call still ends locally.
                if (r.ok) apply(r.result) else { endLine(); set(ClientCallState.Ended("Call ended.")) }
            }
            else -> {}
        }
    }
}
