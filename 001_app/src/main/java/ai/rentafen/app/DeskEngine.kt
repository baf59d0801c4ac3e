package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The desk brain: holds the desk session, drives the desk UI state and,
 * when a phone adapter is present, the phone (`phone == null` means no calls).
 */
class DeskEngine(
    private val api: DeskApi,
    private val store: DeskStore,
    private val scope: CoroutineScope,
    val now: () -> Long,
    private val pollMs: Long = 2_000,
    /** The phone adapter; null = no calls. */
    val phone: DeskPhone? = null
) {
    internal val _state = MutableStateFlow(
        DeskUi(mode = if (store.load() != null) DeskMode.LOADING else DeskMode.SIGNED_OUT)
    )
    val state: StateFlow<DeskUi> = _state.asStateFlow()

    private var poll: Job? = null
    internal var phoneRetried = false
    private var phoneSigningIn = false
    private var inboundPoll: Job? = null
    /** The inbound the agent dismissed; it does not prompt again this run. */
    private var dismissedInbound: String? = null
    /** The line poll — request failures back off instead of ending it. */
    internal var linePoll: Job? = null
    /** The last applied version — the since-cursor for blocking reads. */
    private var lineVersion: Long = 0
    /** Phone press ingress: high-watermark by id — never re-applied, caught up on drops. */
    private var lastPress: Long = 0
    /** Set by an auto_answer press that arrived before the phone rang. */
    internal var autoAnswerUntil: Long = 0
    /** When the phone state was last reported; the poll re-reports after 15 s without one. */
    private var lastReportAt: Long = 0
    /** Verbs applied to the phone, in order. */
    val pressesApplied: MutableList<String> = mutableListOf()

    init {
        // The phone's loop runs in the engine's scope.
        phone?.let { p -> scope.launch { watchPhone(p) } }
    }

    /** Runs after a 401 signed the desk out, to sign in again. */
    var reauth: (suspend () -> Unit)? = null
    var fromAppSignIn = false
        private set
    // Half of Long.MIN_VALUE, so that now() - lastReauth cannot overflow.
    private var lastReauth: Long = Long.MIN_VALUE / 2
    /** Serialises phone reports. */
    private val reportLock = Mutex()

    /** A shift is live once it has started and has not ended. */
    internal fun shiftLive(): Boolean {
        val shift = _state.value.shift
        return shift != null && str(shift, "started_at") != null &&
            str(shift, "ended_at") == null
    }

    internal fun session(): Session? = store.load()

    /**
     * The one 401 path: the token is dead, so the desk signs out and the
     * polls stop. A 401 for a session that has since been replaced is a
     * stale reply and only reported as handled.
     */
    private fun signedOutIf(r: ToolReply, used: Session? = session()): Boolean {
        if (r.status != 401) return false
        // Only a caller passing the session its request used can hit this, since the default is
        // read at call time. A mismatch means a newer sign-in replaced that session, so returning
        // true without signing out keeps the new session.
        if (used != null && used.token != session()?.token) return true // stale
        store.save(null)
        poll?.cancel()
        inboundPoll?.cancel()
        linePoll?.cancel()
        phone?.signOut()
        // The whole UI state is replaced, so shift and agent data from the dead session do not
        // linger.
        _state.value = DeskUi(
            mode = DeskMode.SIGNED_OUT,
            signInError = "You have been signed out of the desk on this device."
        )
        reauth?.let { fn ->
            // At most one sign-in attempt every 30 seconds.
            if (now() - lastReauth > 30_000) {
                // Stamped before launching, so further 401s within 30 seconds start no second
                // sign-in. The first always passes, because lastReauth starts at Long.MIN_VALUE /
                // 2.
                lastReauth = now()
                scope.launch { fn() }
            }
        }
        return true
    }

    private fun errorOf(r: ToolReply): String = when {
        // A dead connection reads as connection, never as a desk fault.
        r.offline -> "No connection. Check your signal and try again."
        else -> str(r.result, "message") ?: str(r.result, "error")
            ?.replace('_', ' ') ?: "That did not work (HTTP ${r.status})."
    }

    fun deviceId(): String = store.deviceId()

    /**
     * Adopt a session minted by the app's own sign-in; it is stored under
     * this device's id, like a desk-minted token.
     */
    suspend fun adoptAppSession(token: String, agentName: String?, canary: Boolean) {
        store.save(Session(token, store.deviceId()))
        // This marks the session as the app's, so forgetAppSession will drop it.
        fromAppSignIn = true
        _state.value = DeskUi(
            mode = DeskMode.LOADING,
            agentName = agentName,
            canary = canary
        )
        refresh()
    }

    /** Forget the session only when it came from the app's sign-in. */
    fun forgetAppSession() {
        if (fromAppSignIn) forgetLocal()
    }

    /** Redeem a sign-in link for a desk session bound to this device's id. */
    suspend fun redeem(link: String) {
        val body = buildJsonObject {
            put("link", link.trim())
            put("device_id", store.deviceId())
            put("device_label", "Rentafen app")
        }
        _state.update { it.copy(busy = true, signInError = null) }
        val r = api.post("/api/v1/desk/session/redeem", body, session = null)
        val token = str(r.result, "token")
        // An ok reply is still refused unless the token carries the desk-session prefix "dsk_s_".
        if (!r.ok || token == null || !token.startsWith("dsk_s_")) {
            val offline = "No connection. Check your signal and try again."
            _state.update {
                it.copy(
                    busy = false,
                    signInError = if (r.offline) offline
                        else str(r.result, "message")
                            ?: "That sign-in link did not work."
                )
            }
            return
        }
        store.save(Session(token, store.deviceId()))
        // A redeemed session is desk-minted, so forgetAppSession leaves it alone.
        fromAppSignIn = false
        val sa = obj(r.result, "agent")
        val name = sa?.let { str(it, "display_name") }
        val canary = sa?.let { bool(it, "is_canary") } ?: false
        _state.value = DeskUi(
            mode = DeskMode.LOADING,
            agentName = name,
            canary = canary
        )
        refresh()
    }

    /**
     * Sign out: the local session is forgotten at once, and the server
     * session end is sent in the background without waiting for it.
     */
    fun signOut() {
        // With no stored session there is nothing to end on the server.
        val existing = forgetLocal() ?: return
        scope.launch {
            // A failure is swallowed, because the local session is already gone.
            runCatching {
                api.post("/api/v1/desk/session/end", JsonObject(emptyMap()), existing)
            }
        }
    }

    /**
     * Sign out and wait for the server session end. The local session is
     * forgotten either way; the result says whether the server end succeeded,
     * and a failure returns false.
     */
    suspend fun signOutAndWait(): Boolean {
        // No stored session reports false, the same as a failed end.
        val existing = forgetLocal() ?: return false
        return runCatching {
            api.post("/api/v1/desk/session/end", JsonObject(emptyMap()), existing).ok
        }.getOrDefault(false)
    }

    /** Drop the local session + stop polling. Returns the old session. */
    private fun forgetLocal(): Session? {
        // Read before store.save(null) clears it, so the caller still gets the old session to end
        // on the server.
        val existing = session()
        poll?.cancel()
        inboundPoll?.cancel()
        linePoll?.cancel()
        phone?.signOut()
        store.save(null)
        _state.value = DeskUi(mode = DeskMode.SIGNED_OUT)
        return existing
    }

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
                        canary = agent.bool("is_canary") ?: false,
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
            _state.update { it.copy(mode = DeskMode.NO_SHIFT, card = null, message = "No shift is open for you now.") }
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
                    callPhase = CallPhase.IDLE,
                    note = "",
                    outcome = null,
                    reply = "",
                    replySending = false,
                    replyNotice = null,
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

    /** Sends the typed reply to the open card's thread; true once the server took it. */
    suspend fun sendReply(): Boolean {
        val st = _state.value
        val cardId = st.card?.str("card_id") ?: return false
        val text = st.reply.trim()
        // The replySending check stops a second tap from posting the same reply twice; blank text
        // returns without touching state.
        if (text.isEmpty() || st.replySending) return false
        _state.update { it.copy(replySending = true, replyNotice = null) }
        val r = api.post(
            "/api/v1/desk/reply",
            buildJsonObject {
                put("card_id", cardId)
                put("text", text)
            },
            session(),
        )
        if (signedOutIf(r)) return false
        if (!r.ok) {
            _state.update { it.copy(replySending = false, replyNotice = errorOf(r)) }
            return false
        }
        val label = r.result.obj("reply")?.str("label") ?: "the Harbor team"
        val thread = r.result.obj("app_thread")
        // Reads from cur, not st, because the card may have changed or closed while the post was
        // pending; a closed card stays null.
        _state.update { cur ->
            // Attach the returned thread to the open card, if the server sent one.
            val card = cur.card?.let { c -> if (thread != null) JsonObject(c + ("app_thread" to thread)) else c }
            cur.copy(card = card, reply = "", replySending = false, replyNotice = "Sent in the app as $label.")
        }
        return true
    }

    suspend fun startShift() {
        // A failed or signed-out start returns here, so the day is not reopened and nothing is
        // refreshed.
        val r = post("/api/v1/desk/shift", buildJsonObject { put("action", "start") }) ?: return
        // Keeps the previous shift when the reply carries none.
        _state.update { it.copy(shift = r.result.obj("shift") ?: it.shift) }
        openDay()
        refresh()
        if (_state.value.phone == PhoneState.SignedOut) phoneSignIn()
    }

    suspend fun openDay() {
        val r = api.get("/api/v1/desk/day", session())
        if (signedOutIf(r)) return
        if (r.ok) {
            _state.update { it.copy(day = r.result, dayOpen = true) }
        } else {
            _state.update { it.copy(error = errorOf(r)) }
        }
    }

    fun closeDay() {
        _state.update { it.copy(dayOpen = false) }
    }

    suspend fun swapDay(shiftId: String, newDate: String) {
        post(
            "/api/v1/desk/swap_day",
            buildJsonObject {
                put("shift_id", shiftId)
                put("new_date", newDate)
            },
        ) ?: return
        // Reloads the day so the swapped date shows.
        openDay()
    }

    /** Posts with the busy flag raised; null when signed out or the call failed (error set). */
    private suspend fun post(path: String, body: JsonObject): ToolReply? {
        _state.update { it.copy(error = null, busy = true) }
        val r = api.post(path, body, session())
        // Lowered before the sign-out check, so every outcome clears busy.
        _state.update { it.copy(busy = false) }
        if (signedOutIf(r)) return null
        if (!r.ok) {
            _state.update { it.copy(error = errorOf(r)) }
            return null
        }
        return r
    }

    /** Ask the server for the next thing to work on. */
    suspend fun next() {
        val mode = _state.value.mode
        if (mode == DeskMode.INBOUND) {
            // In inbound mode the inbound form is finished instead of asking the server.
            finishInbound(); return
        }
        // If the request fails or has no result, the state stays exactly as it was.
        applyServe(post("/api/v1/desk/next", JsonObject(emptyMap()))?.result ?: return)
    }

    private fun applyServe(r: JsonObject) {
        val shift = obj(r, "shift")
        // Every field tied to the previous item is reset here, so nothing from the last card or
        // call carries over. Shift is kept when the server omits it.
        val base = _state.value.copy(
            shift = shift ?: _state.value.shift,
            card = null, fill = null,
            callPhase = CallPhase.IDLE, call = null, outcome = null, callBackAt = null,
            note = "", inbound = null, inForm = InboundForm(),
        )
        // The server's "serve" field picks which screen the desk shows next.
        _state.value = when (str(r, "serve")) {
            "queue_empty" -> base.copy(mode = DeskMode.QUEUE_EMPTY, message = str(r, "message"))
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
            else -> base.copy(mode = DeskMode.NO_SHIFT, message = str(r, "message"))
        }
    }

    // ── Calls ────────────────────────────────────────────────────────────

    /** Start the call for the current card and start following it. */
    suspend fun call() {
        val card = _state.value.card ?: return
        val cardId = str(card, "card_id") ?: return
        _state.update { it.copy(callPhase = CallPhase.DIALLING) }
        val r = post("/api/v1/desk/call", buildJsonObject { put("card_id", cardId) })
        val call = r?.result?.let { obj(it, "call") }
        if (call == null) {
            _state.update { it.copy(callPhase = CallPhase.IDLE) }
            return
        }
        // An IDLE state reported for a call just placed is shown as DIALLING.
        _state.update {
            it.copy(
                call = call,
                callPhase = callPhaseOf(str(call, "state")).let { p -> if (p == CallPhase.IDLE) CallPhase.DIALLING else p },
            )
        }
        follow(str(call, "call_id") ?: return)
    }

    private fun follow(callId: String) {
        // Only one poll loop runs at a time; following a new call stops the old one.
        poll?.cancel()
        poll = scope.launch {
            // Poll the call until it ends or the device turns out to be signed out.
            while (true) {
                // The delay comes first, so the first fetch happens pollMs after following starts.
                delay(pollMs)
                val r = api.get("/api/v1/desk/call/$callId", session())
                if (signedOutIf(r)) return@launch
                // A response without a call object skips this round but keeps polling.
                val call = obj(r.result, "call") ?: continue
                // An ended_at timestamp means wrap-up, whatever state the server reports.
                val phase = callPhaseOf(str(call, "state")).let {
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
        phone?.let { p ->
            if (_state.value.phone is PhoneState.InCall || _state.value.phone is PhoneState.Ringing ||
                _state.value.phone == PhoneState.Connecting
            ) p.hangUp()
        }
        // Without a call id, the server is not told and the phase is left unchanged.
        val callId = _state.value.call?.let { str(it, "call_id") } ?: return
        post("/api/v1/desk/call/$callId/end", JsonObject(emptyMap()))
        // Polling stops before WRAP_UP is set, so a late poll result cannot overwrite it.
        poll?.cancel()
        // Go straight to wrap-up.
        _state.update { it.copy(callPhase = CallPhase.WRAP_UP) }
    }

    // ── Wrap-up ──────────────────────────────────────────────────────────

    fun pickOutcome(code: String) {
        _state.update {
            // Picking any chip other than call_back clears the callback time.
            it.copy(
                outcome = code,
                callBackAt = if (code == "call_back") it.callBackAt else null,
            )
        }
    }

    fun setNote(text: String) {
        // Notes are cut to their first 1000 characters, so a 1200-character paste keeps 1000.
        _state.update { it.copy(note = text.take(1000)) }
    }

    fun setCallBack(iso: String) {
        _state.update { it.copy(outcome = "call_back", callBackAt = iso) }
    }

    /** Save the chosen outcome for the current card, then advance to the next. */
    suspend fun saveAndNext() {
        val s = _state.value
        val card = s.card
        val cardId = card?.str("card_id")
        // With no card or card id there is nothing to save, so it just advances.
        if (card == null || cardId == null) { next(); return }
        val outcome = s.outcome
        if (outcome == null) {
            _state.update { it.copy(error = "Pick an outcome first.") }; return
        }
        // A call_back outcome also needs a time.
        if (outcome == "call_back" && s.callBackAt == null) {
            _state.update { it.copy(error = "Pick a time to call back.") }; return
        }
        val body = buildJsonObject {
            put("card_id", cardId)
            put("outcome", outcome)
            // A blank note is left out rather than sent empty.
            if (s.note.isNotBlank()) put("note", s.note.trim())
            s.callBackAt?.let { put("call_back_at", it) }
        }
        // A failed post leaves the card, the outcome and the dismissed call untouched, so the user
        // can save again.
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
        // Keeps at most one inbound loop running when this is called again.
        if (inboundPoll?.isActive == true) return
        inboundPoll = scope.launch {
            // A failing poll is swallowed so the loop keeps running. It stops only when the job is
            // cancelled, which interrupts delay.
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
        applyInbound(r.result.obj("current"))
        return r.result
    }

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
    suspend fun findInboundTrip(first: String? = null, from: String? = null, to: String? = null): Boolean? {
        val f = _state.value.inForm
        val body = buildJsonObject {
            put("first_name", (first ?: f.first).trim())
            put("from", (from ?: f.from).trim())
            put("to", (to ?: f.to).trim())
        }
        if (body.str("first_name") == null || body.str("from") == null || body.str("to") == null) {
            _state.update { it.copy(error = "Ask for their first name and where they are flying from and to.") }
            return null
        }
        val r = post("/api/v1/desk/inbound/find", body) ?: return null
        // A missing or non-true found counts as a miss and sets inboundNotFound.
        val found = r.result.bool("found") == true
        _state.update { it.copy(inboundNotFound = !found) }
        applyInbound(r.result.obj("inbound"))
        return found
    }

    suspend fun recordInboundEnquiry(
        first: String? = null, from: String? = null, to: String? = null, date: String? = null,
        returnDate: String? = null, pax: Int? = null,
    ): Boolean {
        val f = _state.value.inForm
        val d = (date ?: f.date).trim()
        val rd = (returnDate ?: f.returnDate).trim()
        val p = pax ?: f.pax.toIntOrNull()
        // An empty date or return date is allowed and left out of the body, but a non-empty one
        // must be an ISO day, or nothing is posted.
        if ((d.isNotEmpty() && !isIsoDay(d)) || (rd.isNotEmpty() && !isIsoDay(rd))) {
            _state.update { it.copy(error = "Dates as YYYY-MM-DD, for example 2026-11-20.") }
            return false
        }
        val body = buildJsonObject {
            put("first_name", (first ?: f.first).trim())
            put("from", (from ?: f.from).trim())
            put("to", (to ?: f.to).trim())
            if (d.isNotEmpty()) put("date", d)
            if (rd.isNotEmpty()) put("return_date", rd)
            // Pax is left out when it is missing, not a number, or not positive, so "0" or "abc"
            // sends none.
            if (p != null && p > 0) put("pax", p)
        }
        val r = post("/api/v1/desk/inbound/enquiry", body) ?: return false
        applyInbound(obj(r.result, "inbound"))
        return bool(r.result, "recorded") == true
    }

    suspend fun finishInbound() {
        // Read call_ref now, because the update below sets inbound to null.
        _state.value.inbound?.let { str(it, "call_ref")?.let { r -> dismissedInbound = r } }
        _state.update {
            it.copy(
                mode = DeskMode.READY, callPhase = CallPhase.IDLE,
                inbound = null, inForm = InboundForm(),
            )
        }
        refresh()
    }

    // ───── Confirm flow ─────

    fun pickConfirmOption(letter: String) {
        _state.update { it.copy(confirmOption = letter) }
    }

    suspend fun openConfirm() {
        val st = _state.value
        val card = st.card ?: return
        val cardId = str(card, "card_id") ?: return
        // With no option picked, the card's first option is used; with neither, nothing is sent.
        val opt = st.confirmOption ?: firstOptionLetter(st.card) ?: return
        val body = buildJsonObject { put("card_id", cardId); put("option", opt) }
        val r = post("/api/v1/desk/confirm", body) ?: return
        _state.update { it.copy(confirmOption = opt, confirmSheet = obj(r.result, "sheet")) }
    }

    fun closeConfirm() {
        _state.update { it.copy(confirmSheet = null) }
    }

    suspend fun commitConfirm() {
        val st = _state.value
        val card = st.card ?: return
        val cardId = str(card, "card_id") ?: return
        val sheet = st.confirmSheet ?: return
        val body = buildJsonObject {
            put("card_id", cardId)
            // The sheet's own option letter wins over the one picked earlier.
            put("option", str(sheet, "option_letter") ?: st.confirmOption ?: "")
            put("commit", true)
            num(sheet, "all_in_price")?.let { put("all_in_price", it) }
        }
        val r = post("/api/v1/desk/confirm", body)
        // The sheet closes even when the post fails.
        _state.update { it.copy(confirmSheet = null) }
        if (r != null) {
            applyConfirm(obj(r.result, "confirm"))
        }
    }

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
                confirmFetchedAt = now(),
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
                    it.copy(phoneNote = "Allow the microphone so the desk line can take calls.")
                }
                return false
            }
            val r = api.post("/api/v1/desk/phone/token", JsonObject(emptyMap()), used)
            // When signedOutIf holds, sign-in ends without setting phoneNote.
            if (signedOutIf(r, used)) return false
            val token = r.result.obj("phone")?.str("login_token")
            if (!r.ok || token.isNullOrBlank()) {
                _state.update { it.copy(phoneNote = errorOf(r)) }
                return false
            }
            _state.update { it.copy(phoneNote = null) }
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

    /** Reports the phone's state to the server's line. */
    internal fun reportPhone(p: PhoneState) {
        val used = session() ?: return
        // Stamped when the report is queued, not when the post succeeds, so a failed post still delays
        // the next re-report.
        lastReportAt = now()

        scope.launch {
            // Serialised so reports reach the server in the order they were made.
            reportLock.withLock {
                // Built from the live phone state, falling back to the captured argument.
                // A call the line marks as carried is reported as connected.
                val live = phone?.state?.value ?: p
                val carried = if (live is PhoneState.InCall && _state.value.line.carriedConnected)
                    live.copy(connected = true) else live
                api.post("/api/v1/desk/line",
                    buildJsonObject { put("report", true); put("phone", phoneJson(carried)) }, used)
            }
        }

    }

    /** Press ingress. Every id is fetched and applied exactly once, in order. */
    private fun startLinePoll() {
        // Calling again while the poll runs does nothing; once it has ended, a new one can start.
        if (linePoll?.isActive == true) return
        linePoll = scope.launch {
            var fresh = true
            while (true) {
                val used = session() ?: return@launch
                // The first read fetches everything after the last press; later reads
                // block on the version cursor for up to 20 s.
                val query = if (fresh) "after=$lastPress" else "since=$lineVersion&after=$lastPress&wait_ms=20000"
                val r = api.get("/api/v1/desk/line?$query", used)
                if (signedOutIf(r, used)) return@launch
                if (!r.ok) {
                    // A 404 backs off for 60 s and other failures for 2 s; neither ends the loop.
                    if (r.status == 404) { delay(60_000); continue }
                    delay(2_000); continue
                }
                applyLine(obj(r.result, "line"))
                // The first successful read always reports the phone; later reads report it only after 15
                // s without one.
                if (fresh) { fresh = false; reportPhone(_state.value.phone) }
                else if (now() - lastReportAt > 15_000) reportPhone(_state.value.phone)
            }
        }
    }

    /** Applies a line read: version cursor, carried derivation, new presses, handset task. */
    private suspend fun applyLine(o: JsonObject?) {
        if (o == null) return
        // A reply without a version keeps the old cursor, so the next blocking read waits from the
        // same point.
        lineVersion = o.num("version")?.toLong() ?: lineVersion
        val line = lineOf(o, _state.value.line)
        _state.update { it.copy(line = line) }
        for (el in o.arr("commands")) {
            val c = el as? JsonObject ?: return
            val id = c.num("id")?.toLong() ?: return
            if (id <= lastPress) return
            // Advanced before the verb is read, so an entry without a verb is still consumed and never
            // fetched again.
            lastPress = id
            val verb = c.str("verb") ?: return
            // Auto-answer records whether the other party's call is connected, then answers
            // a ringing phone or opens a 30 s window for a call that has not rung yet.
            if (verb == "auto_answer") {
                // False when the other party is not in a call.
                val carried = (_state.value.line.other as? PhoneState.InCall)?.connected ?: false
                _state.update { it.copy(line = it.line.copy(carriedConnected = carried)) }
                val ph = phone ?: return
                if (ph.state.value is PhoneState.Ringing) {
                    ph.answer(); pressesApplied += "auto_answered"
                } else {
                    // A later press replaces the window rather than extending it.
                    autoAnswerUntil = now() + 30_000
                }
                continue
            }
            // Any other verb is pressed on the phone, if there is one.
            phone?.let { ph -> applyPress(verb, ph)?.let { pressesApplied += it } }
        }
        // On a handset line, sign the phone in if it is signed out.
        if (line.isHandset && _state.value.phone == PhoneState.SignedOut) phoneSignIn()
    }

    /** Asks the server to move the call's audio to [to] and shows its reply on the line. */
    suspend fun switchAudio(to: String = _state.value.line.switchTo) {
        val r = post("/api/v1/desk/phone/audio", buildJsonObject { put("to", to) }) ?: return
        val a = obj(r.result, "audio")
        // A missing message clears the old one, and a missing moving_call resets it to false.
        _state.update { s ->
            s.copy(line = s.line.copy(
                audio = a?.str("audio") ?: s.line.audio,
                note = a?.str("message"),
                moving = a?.bool("moving_call") ?: false,
            ))
        }
    }

    /** Open the pairing sheet and, unless already paired, fetch a fresh pairing link. */
    suspend fun openPair() {
        // The link is cleared and the sheet opened before the paired check, so an old link never
        // shows while a new one loads, and a paired line opens the sheet with no link.
        _state.update { it.copy(line = it.line.copy(pairLink = null, pairOpen = true)) }
        if (_state.value.line.paired) return
        val r = post("/api/v1/desk/pair", JsonObject(emptyMap())) ?: return
        val link = r.result.obj("pair")?.str("link")
        _state.update { it.copy(line = it.line.copy(pairLink = link)) }
    }

    /** Close the pairing sheet and drop the pairing link. */
    fun closePair() {
        _state.update { it.copy(line = it.line.copy(pairLink = null, pairOpen = false)) }
    }

    /** Unpair the handset and route the line back to the desk. */
    suspend fun unpair() {
        post("/api/v1/desk/pair", buildJsonObject { put("action", "unpair") }) ?: return
        _state.update {
            it.copy(
                line = it.line.copy(
                    audio = "desk",
                    paired = false,
                    pairLink = null,
                    pairOpen = false
                )
            )
        }
    }

    /** Take a timed break. */
    suspend fun takeBreak(minutes: Int = 10) {
        val r = post("/api/v1/desk/shift", buildJsonObject {
            put("action", "break")
            put("minutes", minutes)
        }) ?: return
        val shift = r.result.obj("shift")
        _state.update {
            it.copy(
                mode = DeskMode.BREAK,
                shift = shift ?: it.shift,
                error = null,
                breakUntil = shift?.str("break_until")
            )
        }
    }

    /** End the shift: stop polling, sign the phone out and reload the progress line. */
    suspend fun endShift() {
        val r = post("/api/v1/desk/shift", buildJsonObject { put("action", "end") }) ?: return
        // Polling stops only after the server accepts the end; if the post fails, every poll keeps
        // running and the mode is unchanged.
        poll?.cancel()
        inboundPoll?.cancel()
        // A handset keeps its line poll running after the shift ends.
        if (!_state.value.line.isHandset) linePoll?.cancel()
        phone?.signOut()
        _state.update {
            it.copy(
                mode = DeskMode.SHIFT_ENDED,
                shift = r.result.obj("shift") ?: it.shift,
                error = null,
                message = null,
                call = null,
                callPhase = CallPhase.IDLE,
                inbound = null
            )
        }
        val state = api.get("/api/v1/desk/state", session())
        // The label changes only when the reply has progress.line; otherwise the old label stays.
        state.result.obj("progress")?.str("line")?.let { line ->
            _state.update { it.copy(progressLine = line) }
        }
    }
}
