/*
 * Holds one immutable snapshot of the desk screen's state, covering sign-in, shift, live call,
 * phone and inbound reply, with every field defaulted so that DeskUi() describes a signed-out,
 * idle screen.
 */
package ai.rentafen.app

import kotlinx.serialization.json.JsonObject

/**
 * Being a data class, a new state comes from copy(), which keeps every field not named; payloads
 * such as shift, card, call and inbound stay raw JsonObject trees, null when absent, while
 * confirmFetchedAt starts at zero.
 */
data class DeskUi(
    val mode: DeskMode = DeskMode.SIGNED_OUT,
    val agentName: String? = null,
    val canary: Boolean = false,
    val shift: JsonObject? = null,
    val progressLine: String? = null,
    val card: JsonObject? = null,
    val fill: JsonObject? = null,
    val breakUntil: String? = null,
    val lunch: Boolean = false,
    val message: String? = null,
    // Live-call state
    val call: JsonObject? = null,
    val callPhase: CallPhase = CallPhase.IDLE,
    val outcome: String? = null,
    val note: String = "",
    val callBackAt: String? = null,
    val day: JsonObject? = null,
    val dayOpen: Boolean = false,
    val error: String? = null,
    val busy: Boolean = false,
    val signInError: String? = null,
    val confirmOption: String? = null,
    val confirmSheet: JsonObject? = null,
    val confirmFetchedAt: Long = 0,
    // Phone
    val phone: PhoneState = PhoneState.SignedOut,
    val phoneNote: String? = null,
    // Inbound
    val fromLink: Boolean = false,
    val inbound: JsonObject? = null,
    val inForm: InboundForm = InboundForm(),
    val inboundNotFound: Boolean = false,
    val line: LineUi = LineUi(),
    val reply: String = "",
    val replySending: Boolean = false,
    val replyNotice: String? = null,
)
