/*
 * Drives the desk screen: it asks the server what to serve next, starts and follows calls, and
 * records the wrap-up outcome and notes. All screen state lives in one MutableStateFlow of DeskUi,
 * and every method rewrites it with copy. next() posts to the server, and applyServe turns the
 * reply's serve value into a DeskMode after clearing the previous item's fields. call() starts a
 * call and passes its id to follow(), which polls in one background job until wrap-up; hangUp()
 * cancels that job and sets wrap-up itself.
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
    private val now: () -> Long = { System.currentTimeMillis() },
    private val pollMs: Long,
    val phone: DeskPhone? = null,
) {
    // The single source of screen state that every method here reads and replaces.
    internal val _state = MutableStateFlow(DeskUi())
    // At most one polling job runs at a time; follow() and hangUp() cancel it.
    private var poll: Job? = null

    /** Ask the server for the next thing to work on. */
    suspend fun next() {
        val mode = _state.value.mode
        // In inbound mode the server is not asked; finishInbound handles it instead.
        if (mode == DeskMode.INBOUND) {
            finishInbound(); return
        }
        // A failed post or a reply with no result leaves the state untouched.
        applyServe(post("/api/v1/desk/next", JsonObject(emptyMap()))?.result ?: return)
    }

    private fun applyServe(r: JsonObject) {
        val shift = obj(r, "shift")
        // Clears every per-item field so nothing from the previous card or call leaks into the
        // next screen; shift is kept when the reply omits it.
        val base = _state.value.copy(
            shift = shift ?: _state.value.shift,
            card = null, fill = null,
            callPhase = CallPhase.IDLE, call = null, outcomeChip = null, callBackAt = null,
            notes = "",
            outcomeError = null, callStartedAt = null,
            startedAt = now(), inboundError = null, inbound = InboundForm(), inboundAutoAdvance = false,
            outboundPhone = "", pendingOutboundCall = false, leaveDisposition = null,
        )
        // The server's "serve" field picks which screen the desk shows next.
        _state.value = when (str(r, "serve")) {
            "queue_empty" -> base.copy(mode = DeskMode.QUEUE_EMPTY, emptyMessage = str(r, "message"))
            "shift_ended" -> base.copy(
                mode = DeskMode.SHIFT_ENDED,
                progressLine = obj(r, "progress")?.let { str(it, "line") } ?: base.progressLine,
            )
            "card" -> base.copy(mode = DeskMode.CARD, card = obj(r, "card"))
            "fill" -> base.copy(mode = DeskMode.FILL, fill = obj(r, "fill"))
            "break" -> base.copy(
                mode = DeskMode.BREAK,
                breakUntil = str(r, "until"),
                lunch = bool(r, "lunch") ?: false,
            )
            "not_started" -> base.copy(mode = DeskMode.NOT_STARTED)
            else -> base.copy(mode = DeskMode.NO_SHIFT, emptyMessage = str(r, "message"))
        }
    }

    // ── Calls ────────────────────────────────────────────────────────────

    /** Start the call for the current card and start following it. */
    suspend fun call() {
        val card = _state.value.card ?: return
        val cardId = str(card, "card_id") ?: return
        // Shows dialling before the request returns, and drops back to IDLE if no call object
        // comes back.
        _state.update { it.copy(callPhase = CallPhase.DIALLING) }
        val r = post("/api/v1/desk/call", buildJsonObject { put("card_id", cardId) })
        val call = r?.result?.let { obj(it, "call") }
        if (call == null) {
            _state.update { it.copy(callPhase = CallPhase.IDLE) }
            return
        }
        _state.update {
            it.copy(
                call = call,
                callPhase = callPhaseOf(str(call, "state")).let { p -> if (p == CallPhase.IDLE) CallPhase.DIALLING else p },
            )
        }
        // Without a call_id the call is kept in state but not polled.
        follow(str(call, "call_id") ?: return)
    }

    private fun follow(callId: String) {
        // Cancels any earlier poller so two loops never write the same state.
        poll?.cancel()
        poll = scope.launch {
            // Poll the call until it ends or the device turns out to be signed out.
            while (true) {
                // Waits before each request, so the first check comes pollMs after the call
                // starts.
                delay(pollMs)
                val r = api.get("/api/v1/desk/call/$callId", session())
                if (signedOutIf(r)) return@launch
                val call = obj(r.result, "call") ?: continue
                val phase = callPhaseOf(str(call, "state")).let {
                    // An ended_at value forces WRAP_UP whatever the reported state.
                    if (str(call, "ended_at") != null) CallPhase.WRAP_UP else it
                }
                _state.update { it.copy(call = call, callPhase = phase) }
                if (phase == CallPhase.WRAP_UP) return@launch
            }
        }
    }

    /**
     * Hang up. The phone is commanded first, then the server told.
     */
    suspend fun hangUp() {
        relay("hang_up")
        // The device is told to hang up only while it is connecting, ringing or in a call.
        phone?.let { p ->
            if (_state.value.phone is PhoneState.InCall || _state.value.phone is PhoneState.Ringing ||
                _state.value.phone == PhoneState.Connecting
            ) p.hangUp()
        }
        // With no call_id, the method returns here, so the server is not told and the phase stays
        // unchanged.
        val callId = _state.value.call?.let { str(it, "call_id") } ?: return
        post("/api/v1/desk/call/$callId/end", JsonObject(emptyMap()))
        // The poller is cancelled before the phase is set, so a late poll cannot overwrite
        // WRAP_UP.
        poll?.cancel()
        // Go straight to wrap-up.
        _state.update { it.copy(callPhase = CallPhase.WRAP_UP) }
    }

    // ── Wrap-up ──────────────────────────────────────────────────────────

    fun pickOutcome(code: String) {
        _state.update {
            it.copy(
                outcomeChip = code,
                callBackAt = if (code == "call_back") it.callBackAt else null,
            )
        }
    }

    fun setNote(text: String) {
        // Keeps only the first 1000 characters, so a 1200-character paste is cut to 1000.
        _state.update { it.copy(notes = text.take(1000)) }
    }

    fun setCallBack(iso: String) {
        // Sets the outcome and the time together, so a call-back time always comes with its
        // outcome.
        _state.update { it.copy(outcomeChip = "call_back", callBackAt = iso) }
    }

}
