/*
 * Records the outcome chosen for the current desk card and polls the inbound-call endpoint on a
 * repeating loop. Both paths share the `_state` flow. `saveAndNext` checks the selected outcome
 * and call-back time in state before posting. The inbound loop runs `pollInbound` every `pollMs`
 * on the given scope, and each poll stops early when there is no session or shift.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine(
    private val api: DeskApi,
    private val scope: CoroutineScope,
    private val pollMs: Long,
) {
    /**
     * Single state holder: `saveAndNext` reads a snapshot once, then writes through `update`, so
     * each change is applied atomically to the latest value.
     */
    private val _state = MutableStateFlow(DeskUi())
    private var poll: Job? = null
    private var inboundPoll: Job? = null
    /**
     * Call reference of the inbound call resolved by the last saved outcome; it is set only after
     * the outcome post succeeds.
     */
    private var dismissedInbound: String? = null

    /** Save the chosen outcome for the current card, then advance to the next. */
    suspend fun saveAndNext() {
        val s = _state.value
        val card = s.card
        val cardId = card?.str("card_id")
        // Without a card or its `card_id` there is nothing to save, so it just advances.
        if (card == null || cardId == null) { next(); return }
        val outcome = s.outcome
        if (outcome == null) {
            _state.update { it.copy(error = "Pick an outcome first.") }; return
        }
        // Only `call_back` requires a time; any other outcome posts without `call_back_at`.
        if (outcome == "call_back" && s.callBackAt == null) {
            _state.update { it.copy(error = "Pick a time to call back.") }; return
        }
        val body = buildJsonObject {
            put("card_id", cardId)
            put("outcome", outcome)
            if (s.note.isNotBlank()) put("note", s.note.trim())
            s.callBackAt?.let { put("call_back_at", it) }
        }
        // A null reply ends the method here, leaving the card, outcome and dismissed call
        // unchanged.
        val r = post("/api/v1/desk/outcome", body) ?: return
        // The call that was just logged is resolved - remember it as dismissed.
        s.inbound?.str("call_ref")?.let { dismissedInbound = it }
        r.result.obj("outcome")?.obj("progress")?.str("line")?.let { line ->
            _state.update { it.copy(progressLine = line) }
        }
        poll?.cancel(); next()
    }

    // ── internals ────────────────────────────────────────────────────────

    private fun startInboundPoll() {
        // Keeps one loop only: a call while the job is active does nothing.
        if (inboundPoll?.isActive == true) return
        inboundPoll = scope.launch {
            // A failed poll is caught so the loop continues; with `pollMs` 5000, the next attempt
            // follows five seconds later.
            while (true) { runCatching { pollInbound() }; delay(pollMs) }
        }
    }

    /** One inbound poll: fetch and apply the current inbound call.
     *  Returns the response result. */
    suspend fun pollInbound(): JsonObject? {
        val s = session() ?: return null
        if (!shiftLive()) return null        // off shift
        val r = api.get("/api/v1/desk/inbound", s)
        if (signedOutIf(r, s)) return null
        if (!r.ok) return null               // failed reply - keep what we have
        // The `current` object may be absent, and it is passed on as null.
        applyInbound(r.result.obj("current"))
        return r.result
    }
}
