package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine(
    private val api: DeskApi,
    private val scope: CoroutineScope,
    private val now: () -> Long = { System.currentTimeMillis() },
    val phone: DeskPhone? = null,
) {

    internal val _state = MutableStateFlow(DeskUi())
    val state: StateFlow<DeskUi> = _state.asStateFlow()

    // Guards against a second sign-in starting while one is running.
    private var phoneSigningIn = false

    /**
     * Undoes the confirmation on the current card, sending the typed note
     * along when there is one.
     */
    suspend fun undoConfirm() {
        val card = _state.value.card ?: return
        val id = card.str("card_id") ?: return
        val body = buildJsonObject {
            put("card_id", id)
            // A blank note is left out; any other is sent trimmed.
            if (_state.value.note.isNotBlank()) put("note", _state.value.note.trim())
        }
        val r = post("/api/v1/desk/confirm/undo", body) ?: return
        applyConfirm(r.result.obj("confirm"))
    }

    /**
     * Writes the confirmation's new state onto the card: a stamped card is
     * confirmed, a cancelled one goes back to available and a withdrawn one
     * is refused with a fixed refusal text.
     */
    private fun applyConfirm(confirm: JsonObject?) {
        if (confirm == null) return
        val stateName = confirm.str("state") ?: return
        val (next, receipt) = when (stateName) {
            "stamped" -> "confirmed" to confirm
            "pending" -> "pending" to confirm
            "cancelled" -> "available" to JsonNull
            "withdrawn" -> "refused" to buildJsonObject {
                put("refusal", "Client changed their mind. The team takes it from here.")
            }
            else -> return
        }
        _state.update { s ->
            val c = s.card ?: return@update s
            s.copy(
                card = JsonObject(c + mapOf("confirm_state" to JsonPrimitive(next), "confirm" to receipt)),
                expiresEpochS = now() / 1000,
            )
        }
    }

    // ---- voice line (the desk phone) -------------------------------------

    /** Fetches a fresh phone token and signs the phone in with it. */
    suspend fun phoneSignIn(): Boolean {
        val p = phone ?: return false
        val used = session() ?: return false
        // Checked after the phone and session checks, so those early returns never touch the flag.
        if (phoneSigningIn) return false
        phoneSigningIn = true
        try {
            if (!p.ensurePermissions()) {
                _state.update {
                    it.copy(phoneError = "Allow the microphone so the desk line can take calls.")
                }
                return false
            }
            val r = api.post("/api/v1/desk/phone/token", JsonObject(emptyMap()), used)
            // When signedOutIf holds, sign-in ends without setting phoneError.
            if (signedOutIf(r, used)) return false
            val token = r.result.obj("phone")?.str("login_token")
            if (!r.ok || token.isNullOrBlank()) {
                _state.update { it.copy(phoneError = errorOf(r)) }
                return false
            }
            _state.update { it.copy(phoneError = null) }
            p.signIn(token)
            return true
        } finally {
            // Always released, so a failure above cannot block later sign-ins.
            phoneSigningIn = false
        }
    }

    fun phoneAnswer() { if (!relay("answer")) phone?.answer() }
    fun phoneDecline() { if (!relay("decline")) phone?.decline() }
    fun phoneConnect() { if (!relay("connect")) phone?.dtmf("1") }
    // When relayed, muted is not sent; the verb depends only on the key and the shown phone state.
    fun phoneMute(muted: Boolean) { if (!relay("mute")) phone?.setMute(muted) }

    /**
     * Moves the live call's audio to [route], or to the next of the routes
     * the phone offers when no route is given.
     */
    fun phoneRoute(route: AudioRoute? = null) {
        val p = phone ?: return
        val live = _state.value.phone as? PhoneState.InCall ?: return
        // Without a current route nothing moves, even when an explicit route is given.
        val current = live.route ?: return
        val next = route ?: nextRoute(current, p.routes())
        p.setRoute(next)
    }

    /** What the card shows for the phone, given the state of the line. */
    fun shownPhone(): PhoneState = shownPhone(_state.value.phone, _state.value.line)

    /**
     * Sends the press to the open line when the line relays it, instead of
     * driving the local phone.
     *
     * Returns whether the line took the press, even when there is no verb
     * for it or no session to send it with; false means the caller drives
     * the local phone.
     */
    private fun relay(key: String): Boolean {
        val s = _state.value
        if (!relays(s.phone, s.line)) return false
        // A press the line relays but has no verb for in the shown phone state still counts as
        // taken, so the local phone is left alone.
        val verb = relayVerb(key, shownPhone(s.phone, s.line)) ?: return true
        // Without a session the press is dropped, not passed to the local phone.
        val used = session() ?: return true
        // Sent without waiting; the line's reply is not read.
        scope.launch { api.post("/api/v1/desk/line", buildJsonObject { put("command", verb) }, used) }
        return true
    }
}
