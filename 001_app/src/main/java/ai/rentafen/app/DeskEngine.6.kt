package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine {

    /** All UI state. Every mutation is a single `_state.update { }` on the whole
     * snapshot. */
    private val _state = MutableStateFlow(DeskUi())
    val state: StateFlow<DeskUi> = _state

    /** An inbound `call_ref` that applyInbound will not show again. */
    private var dismissedInbound: String? = null

    private suspend fun applyInbound(cur: JsonObject?) {
        // Snapshot taken before any suspension; the guards below read it, while writes go through
        // update on the latest state.
        val st = _state.value
        // A live call always owns the card.
        if (st.inbound == null && st.mode == DeskMode.CARD &&
            (st.callPhase == CallPhase.DIALLING || st.callPhase == CallPhase.IN_CALL)) return

        val ref = cur?.str("call_ref")
        // A dismissed call_ref is handled like no live call, so it can still clear the inbound
        // screen.
        if (cur != null && ref != null && ref != dismissedInbound) {
            // Fresh means a different call than the one showing, so its outcome, note, form and
            // not-found flag are reset rather than carried over.
            val fresh = st.inbound?.str("call_ref") != ref
            val phase = inboundPhase(cur.str("state"))
            // Move the whole transition together in one update — on the latest
            // snapshot each time, so we never clobber a concurrent change.
            fun transitionTo(phase: CallPhase, m: DeskMode) =
                _state.update { s ->
                    s.copy(
                        mode = m, card = if (m == DeskMode.CARD) s.card else null, callPhase = phase, inbound = cur,
                        outcome = if (fresh) null else s.outcome,
                        note = if (fresh) "" else s.note,
                        inForm = if (fresh) InboundForm() else s.inForm,
                        inboundNotFound = if (fresh) false else s.inboundNotFound,
                    )
                }
            val cardId = cur.str("card_id")
            if (cardId != null) {
                // System already resolved this to a booking — go straight to its card.
                if (st.card?.str("card_id") != cardId) {
                    loadCard(cardId)
                    // Only flip the mode once the card actually landed.
                    if (_state.value.card?.str("card_id") != cardId) return
                }
                transitionTo(phase, DeskMode.CARD)
            } else {
                // Unmatched — open the inbound find-trip screen.
                transitionTo(phase, DeskMode.INBOUND)
            }
        } else {
            // No live inbound call: clear a still-showing inbound screen and reload.
            st.inbound ?: return
            // Only a pre-answer inbound screen is torn down; other states keep showing until
            // replaced.
            if (st.mode == DeskMode.INBOUND &&
                st.inbound?.let { it.str("state") } in setOf("ringing", "connecting", "taken_by_colleague")) {
                _state.update {
                    it.copy(inbound = null, inForm = InboundForm(), inboundNotFound = false, callPhase = CallPhase.IDLE)
                }
                refresh()
            }
        }
    }

    fun setInboundField(field: String, value: String) = _state.update {
        // Every field is capped at 60 chars; pax keeps only digits, then three of them, e.g.
        // "12a345" gives "123".
        val v = value.take(60)
        it.copy(inForm = when (field) {
            "first" -> it.inForm.copy(first = v)
            "from" -> it.inForm.copy(from = v)
            "to" -> it.inForm.copy(to = v)
            "date" -> it.inForm.copy(date = v)
            "return" -> it.inForm.copy(returnDate = v)
            "pax" -> it.inForm.copy(pax = v.filter(Char::isDigit).take(3))
            else -> it.inForm
        })
    }

    /** Pick one of the traveller's trips by `trip_ref`. False when the request
     * fails. */
    suspend fun pickInboundTrip(tripRef: String): Boolean {
        val body = buildJsonObject { put("trip_ref", tripRef) }
        val r = post("/api/v1/desk/inbound/pick", body) ?: return false
        // A missing inbound object takes the no-call branch.
        applyInbound(r.result.obj("inbound"))
        return true
    }

    /** Find a traveller's trip by first name + from + to. A miss flips
     * `inboundNotFound`. Uses the form's own values when an arg is null.
     * Returns null when a field is missing or the request fails. */
    suspend fun findInboundTrip(first: String?, from: String?, to: String?): Boolean? {
        val f = _state.value.inForm
        val body = buildJsonObject {
            put("first_name", (first ?: f.first).trim())
            put("from", (from ?: f.from).trim())
            put("to", (to ?: f.to).trim())
        }
        if (body.str("first_name") == null || body.str("from") == null || body.str("to") == null) {
            _state.update { it.copy(result = "Ask for their first name and where they are flying from and to.") }
            return null
        }
        val r = post("/api/v1/desk/inbound/find", body) ?: return null
        // A missing or non-true found counts as a miss and sets inboundNotFound.
        val found = r.result.bool("found") == true
        _state.update { it.copy(inboundNotFound = !found) }
        applyInbound(r.result.obj("inbound"))
        return found
    }
}
