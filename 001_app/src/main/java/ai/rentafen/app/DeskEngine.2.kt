package ai.rentafen.app

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class DeskEngine(
    private val api: DeskApi,
    private val now: () -> Long,
) {
    // State ──────────────────────────────────────────────────────────────────

    private val _state = MutableStateFlow(DeskUi())

    private var inboundPoll: Job? = null

    // Operations ─────────────────────────────────────────────────────────────

    /**
     * Hydrate from the server: identity first (a direct /me call), then the
     * shift/progress/held-card state.
     */
    suspend fun refresh() {
        val s = session()
        if (s == null) {
            // Replaces the whole state, dropping the identity, card and any pending inbound ring.
            _state.value = DeskUi(mode = DeskMode.SIGNED_OUT)
            return
        }
        // Start the line poll as soon as we're signed in.
        startLinePoll()
        // Identity, fetched once.
        if (_state.value.agentName == null) {
            val me = api.get("/api/v1/desk/me", s)
            if (signedOutIf(me, s)) return
            val agent = me.result.obj("agent")
            if (agent != null) {
                _state.update {
                    it.copy(
                        agentName = agent.str("display_name"),
                        isCanary = agent.bool("is_canary") ?: false,
                    )
                }
            }
        }
        val r = api.get("/api/v1/desk/state", s)
        if (signedOutIf(r, s)) return
        if (!r.ok) {
            // A failed state fetch moves only a first load (LOADING) to NO_SHIFT. Any other mode
            // is kept and only the error is set.
            _state.update {
                it.copy(
                    mode = if (it.mode == DeskMode.LOADING) DeskMode.NO_SHIFT else it.mode,
                    error = errorOf(r),
                )
            }
            return
        }
        val shift = r.result.obj("shift")
        val progress = r.result.obj("progress")?.let { p -> p.str("line") }
        val held = r.result.str("held_card")
        _state.update {
            it.copy(
                shift = shift,
                progressLine = progress,
                error = null,
            )
        }

        // An inbound ring is pending and the shift is live: resume the inbound
        // poll and stop here.
        if (_state.value.inbound != null && shiftLive()) {
            startInboundPoll()
            return
        }

        // A shift that exists but has neither started nor ended is not started yet.
        if (shift != null && shift.str("ended_at") == null && shift.str("started_at") == null) {
            _state.update { it.copy(mode = DeskMode.NOT_STARTED, card = null) }
        } else if (held != null) {
            loadCard(held)
        } else if (shift == null) {
            _state.update { it.copy(mode = DeskMode.NO_SHIFT, card = null, notice = "No shift is open for you now.") }
        } else if (shift.str("ended_at") != null) {
            _state.update { it.copy(mode = DeskMode.SHIFT_ENDED, card = null) }
        } else if (shift.str("mode") == "break") {
            _state.update { it.copy(mode = DeskMode.BREAK, card = null, breakUntil = shift.str("break_until")) }
        } else {
            _state.update { it.copy(mode = DeskMode.READY, card = null) }
        }

        // Sign the phone in when the shift is live and it's signed out.
        if (shiftLive() && _state.value.phone == PhoneState.SignedOut) {
            phoneSignIn()
        }
        // Poll for inbound calls only while the shift is live.
        if (shiftLive()) startInboundPoll() else inboundPoll?.cancel()
    }

    /** Opens the given card, or falls back to READY when it can't be loaded. */
    private suspend fun loadCard(id: String) {
        val r = api.get("/api/v1/desk/card/$id", session())
        if (signedOutIf(r)) return
        val card = r.result.obj("card")
        if (r.ok && card != null) {
            _state.update {
                // Opening a card resets every per-card call, note, disposition and reply field, so
                // nothing carries over from the previous card.
                it.copy(
                    mode = DeskMode.CARD,
                    card = card,
                    callKey = null,
                    callPhase = CallPhase.IDLE,
                    callError = null,
                    notes = "",
                    noteSavedAt = null,
                    disposition = null,
                    dispositionNote = null,
                    cardShownAt = now(),
                    reply = "",
                    replySaving = false,
                    replyError = null,
                )
            }
            return
        }
        // Reached when the request fails or the response has no "card" object.
        _state.update { it.copy(mode = DeskMode.READY, card = null) }
    }

    /** Reply text is capped at 2000 characters. */
    fun setReply(text: String) {
        // Longer text is cut without an error. For example, 2500 characters keep the first 2000.
        _state.update { it.copy(reply = text.take(2000)) }
    }
}
