package ai.rentafen.app

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// The in-app client call.
//
// Wire-and-render of the app_call_* tools. This class sends a tool and shows
// the result; the server makes every decision. The one local input is the
// long-poll wait_ms, which sets the poll duration only and never interprets
// the outcome.
//
// The engine is state. The screen renders it. The card drives it.
class ClientCallEngine(
    // Sends a tool and returns its reply.
    private val tool: suspend (name: String, args: JsonObject) -> ToolReply,
    // Null on a device with no audio client.
    // start() then surfaces the calm "not available" line rather than a crash.
    private val phone: DeskPhone?,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    // The long-poll window, sent as wait_ms.
    private val waitMs: Long = 20_000,
) : ClientCall {

    private val _state = MutableStateFlow<ClientCallState>(ClientCallState.Idle)
    override val state: StateFlow<ClientCallState> = _state.asStateFlow()

    override var callRef: String? = null
        private set
    private var tripId: String? = null
    private var poll: Job? = null
    private var phoneWatch: Job? = null
    private var cardSlots: List<CallSlot> = emptyList()
    // Ends a Ringing nobody answered.
    private var ringTimeout: Job? = null
    // The ring declined here last: a poll that left before the server had the decline still
    // reports it, and it must not ring again.
    private var declinedRef: String? = null

    override fun routes(): List<AudioRoute> = phone?.routes() ?: emptyList()

    // start -> connect -> poll through the stages -> in call. Calm on every
    // failure.
    override suspend fun start(tripId: String, slots: List<CallSlot>): ClientCallState {
        // A live card is never replaced: a second start while one is on the strip returns the
        // current state and sends nothing.
        if (_state.value.onStrip) return _state.value
        val p = phone
            ?: return set(ClientCallState.Failed("Calls in the app are not available on this device yet."))
        this.tripId = tripId
        this.cardSlots = slots
        set(ClientCallState.Starting)

        if (!p.ensurePermissions())
            return set(ClientCallState.Failed(
                "Allow the microphone to call from the app. You can keep chatting here."))

        val r = tool("app_call_start", buildJsonObject { put("trip_id", tripId) })
        if (r.ok) {
            val ref = str(r.result, "call_ref")
                ?: return set(ClientCallState.Failed(
                    "The call could not be placed just now. Please try again in a minute."))
            val token = str(r.result, "login_token")
                ?: return set(ClientCallState.Failed(
                    "The call could not be placed just now. Please try again in a minute."))
            return connect(ref, token, justAnswered = true)
        }
        return refused(r)
    }

    // answer -> connect, joining just as start() does.
    override suspend fun answer(callRef: String, loginToken: String): ClientCallState {
        // Only a Ringing card may be answered over; any other live card is left as it is.
        if (_state.value.onStrip && _state.value !is ClientCallState.Ringing) return _state.value
        // Stop the ring timeout before the phone leg joins.
        ringTimeout?.cancel()
        val p = phone
            ?: return set(ClientCallState.Failed("Calls in the app are not available on this device yet."))
        set(ClientCallState.Starting)
        if (!p.ensurePermissions())
            return set(ClientCallState.Failed("Allow the microphone to answer in the app."))
        return connect(callRef, loginToken, justAnswered = true)
    }

    private suspend fun connect(ref: String, token: String, justAnswered: Boolean): ClientCallState {
        // Every caller returns Failed on a null phone before reaching here, so this never throws.
        val p = phone!!
        // Set before the poll launches, because follow() runs only while callRef still equals its
        // ref.
        callRef = ref
        watchPhone(p)
        p.signIn(token)
        // Hold "Connecting" until the line is actually up. If the line never
        // comes up, say so plainly rather than hanging.
        val reached = withTimeoutOrNull(CONNECT_TIMEOUT_MS) {
            connectReady(p)
        }
        // withTimeoutOrNull gives null on timeout, so this one check covers both a timeout and any
        // non-Ready result.
        if (reached !is PhoneState.Ready) {
            // The server side is unwound first, then the local leg, and the ref is cleared so no
            // poll or watcher acts on it.
            tool("app_call_hang_up", buildJsonObject { put("call_ref", ref) })
            p.signOut()
            callRef = null
            return set(ClientCallState.Failed(
                "The call could not connect. Check your signal and try again."))
        }
        if (justAnswered) {
            // The local leg is connected; the answer brings the two together.
            val a = tool("app_call_answer", buildJsonObject { put("call_ref", ref) })
            if (!a.ok) {
                p.signOut()
                callRef = null
                return refused(a)
            }
            apply(a.result)
        }
        // Cancelling the old poll keeps a single follow() loop running per engine.
        poll?.cancel()
        poll = scope.launch { follow(ref) }
        return _state.value
    }

    // Poll -> reflect state + headline -> repeat until ended/nobody_free.
    // Retries while offline.
    private suspend fun follow(ref: String) {
        var last: String? = null
        // The loop stops when endLine() clears callRef or a newer call replaces it.
        while (scope.isActive && callRef == ref) {
            val r = tool("app_call_state", buildJsonObject {
                put("call_ref", ref)
                // The first request has no "since"; later ones send the last state seen, so the
                // server can answer at once when the state has moved on.
                last?.let { put("since", it) }
                put("wait_ms", waitMs)
            })
            if (!r.ok) {
                if (r.offline) {
                    // Offline replies retry every 2s without limit; any other failure stops
                    // polling and leaves the card as it is.
                    delay(2_000)
                    continue
                }
                return
            }
            // A reply that lands after the line ended (a drop, a failure) is stale: the card keeps
            // what the ending set.
            if (callRef != ref) return
            val s = str(r.result, "state")
            last = s
            apply(r.result)
            // "ended" and "nobody_free" are the only states that end the poll; apply() has already
            // ended the line for both.
            if (s == "ended" || s == "nobody_free") return
        }
    }

    // Maps the server's state onto the card. [headline] already reads the way
    // the card should -- the engine never builds it.
    private fun apply(o: JsonObject) {
        val s = str(o, "state") ?: return
        // A missing headline becomes an empty string here; only "ended" swaps a blank one for its
        // own text.
        val headline = str(o, "headline") ?: ""
        when (s) {
            "finding", "ringing_agent" ->
                if (_state.value !is ClientCallState.InCall) set(ClientCallState.Finding(headline))
            "connected" -> {
                // The existing InCall keeps connectedAtMs, so the call timer does not restart on
                // every poll.
                val cur = _state.value as? ClientCallState.InCall
                // Mute and route come from the phone's live state first, then the card, then the
                // first route or the earpiece.
                val ps = phone?.state?.value as? PhoneState.InCall
                set(ClientCallState.InCall(
                    headline = headline,
                    label = str(o, "strip_label") ?: "",
                    connectedAtMs = cur?.connectedAtMs ?: clock(),
                    muted = ps?.muted ?: cur?.muted ?: false,
                    route = ps?.route ?: cur?.route ?: routes().firstOrNull() ?: AudioRoute.EARPIECE,
                ))
            }
            "nobody_free" -> {
                endLine()
                set(ClientCallState.Choose(
                    headline = headline,
                    body = str(o, "body"),
                    slots = CallSlot.list(o).ifEmpty { cardSlots },
                    nobodyFree = true,
                ))
            }
            "ended" -> {
                endLine()
                set(ClientCallState.Ended(headline.ifBlank { "Call ended." }))
            }
        }
    }

    // The phone leg ended while the line looked live. Say so plainly instead
    // of sitting on a frozen strip. Our own hang-up clears [phoneWatch] first.
    // A ringing leg is answered, and the card's mute and route follow the phone.
    private fun watchPhone(p: DeskPhone) {
        phoneWatch?.cancel()
        phoneWatch = scope.launch {
            // The first Ready is the sign-in itself; only a Ready after the leg was up is a drop.
            var legUp = false
            p.state.collect { ps ->
                when (ps) {
                    is PhoneState.Ringing -> if (callRef != null) p.answer()
                    is PhoneState.Connecting -> legUp = true
                    is PhoneState.InCall -> {
                        legUp = true
                        (_state.value as? ClientCallState.InCall)?.let {
                            // Keep the call card's mute and audio route in step with the phone.
                            if (it.muted != ps.muted || it.route != ps.route)
                                set(it.copy(muted = ps.muted, route = ps.route))
                        }
                    }
                    is PhoneState.Ready -> {
                        // A Ready again while we still think we're live = the
                        // call dropped. Release the stranded call and say so.
                        if (legUp && callRef != null) {
                            endLine()
                            set(ClientCallState.Failed(
                                "The call dropped. Tap Call agent to try again."))
                        }
                    }
                    // The leg ended or failed: unwind the server side as a hang-up does, and the card
                    // ends in the client's words. While the leg is still coming up, connect() does it.
                    is PhoneState.Ended, is PhoneState.Failed ->
                        if (callRef != null && _state.value !is ClientCallState.Starting) hangUp(callRef)
                    else -> {}
                }
            }
        }
    }

    /**
     * callRef is cleared first, so the poll loop exits and the watcher ignores later phone states.
     */
    private fun endLine() {
        callRef = null
        // The watcher stops before hangUp(), so the phone's own reaction to our hang-up is not
        // shown as a drop.
        phoneWatch?.cancel()
        phoneWatch = null
        phone?.let {
            // Each step runs under runCatching, so a throwing hangUp() still lets signOut() run.
            runCatching { it.hangUp() }
            runCatching { it.signOut() }
        }
    }

    override fun hangUp() {
        // Declining a ring is the same stop -- one button, two meanings.
        if (_state.value is ClientCallState.Ringing) {
            declineRing(null)
            return
        }
        // Captured before the launch, because endLine() clears callRef.
        val ref = callRef
        scope.launch { hangUp(ref) }
    }

    // hang_up unwinds the server side of the call; the card reaches Ended here rather than
    // waiting on the poll, which is cancelled.
    private suspend fun hangUp(ref: String?) {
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

    override fun setMute(muted: Boolean) {
        phone?.setMute(muted)
        (_state.value as? ClientCallState.InCall)?.let {
            set(it.copy(muted = muted))
        }
    }

    override fun setRoute(route: AudioRoute) {
        phone?.setRoute(route)
        (_state.value as? ClientCallState.InCall)?.let {
            set(it.copy(route = route))
        }
    }

    // The card's booking list. The broadened path (nobody free) comes
    // through the poll or a refused start instead.
    override fun openBook(headline: String, body: String?, slots: List<CallSlot>) {
        if (_state.value.onStrip) return
        set(ClientCallState.Choose(headline, body, slots, nobodyFree = false))
    }

    override suspend fun book(tripId: String, slotAt: String): ClientCallState {
        val r = tool("app_call_book", buildJsonObject {
            put("trip_id", tripId)
            put("slot", slotAt)
        })
        return if (r.ok) {
            set(ClientCallState.Ended(str(r.result, "line") ?: "Call booked."))
        } else {
            set(ClientCallState.Failed(
                str(r.result, "message") ?: "That time could not be booked. Please pick another."))
        }
    }

    override fun ringing(callRef: String, headline: String?, body: String?, endsInS: Long?) {
        val cur = _state.value
        // The same call_ref reaching us by push, check and long-poll shows one ring.
        if (cur is ClientCallState.Ringing && cur.callRef == callRef) return   // de-dup
        if (callRef == declinedRef) return
        if (cur.onStrip) return  // never override a live card with a ring
        // Clamp on read: never let a ring outlive 30s.
        val ringFor = (endsInS ?: CLIENT_RING_WINDOW_S).coerceIn(1L, CLIENT_RING_WINDOW_S)
        set(ClientCallState.Ringing(
            callRef = callRef,
            headline = headline ?: "Your broker is calling",
            body = body ?: "",
            endsAtMs = clock() + ringFor * 1_000,
        ))
        // If nobody answers, end the ring -- a ring must not last indefinitely.
        ringTimeout?.cancel()
        ringTimeout = scope.launch { ringing(ringFor, callRef) }
    }

    private suspend fun ringing(window: Long, callRef: String) {
        // The window is in seconds, so 30 becomes a 30,000 ms delay.
        delay(window * 1000)
        // Matching callRef stops an older timer from ending a newer call.
        val st = _state.value
        // Only a call still ringing at the deadline has gone unanswered.
        if (st is ClientCallState.Ringing && st.callRef == callRef) {
            set(ClientCallState.Ended("You missed the call-back. You can book another time from the call card."))
        }
    }

    // A push woke this device for a ring: bring the ring up if the server
    // still reports it for this call_ref. Commits nothing; ringing() de-dups
    // on the call_ref.
    override suspend fun ringFromPush(callRef: String): ClientCallState {
        // wait_ms 0 asks for an immediate answer rather than a long-poll.
        val r = tool("app_call_incoming", buildJsonObject { put("wait_ms", 0) })
        if (!r.ok) return _state.value
        // A ring for a different call_ref is ignored.
        if (bool(r.result, "ringing") == true &&
            str(r.result, "call_ref") == callRef) {
            ringing(
                callRef = callRef,
                headline = str(r.result, "headline"),
                body = str(r.result, "body"),
                endsInS = num(r.result, "ends_in_s")?.toLong(),
            )
        }
        return _state.value
    }

    override suspend fun checkRing(): ClientCallState {
        if (_state.value is ClientCallState.Ringing) return _state.value
        val r = tool("app_call_incoming", buildJsonObject { put("wait_ms", 0) })
        // Read before the ok check; the condition below still requires ok.
        val ref = str(r.result, "call_ref")
        if (r.ok && bool(r.result, "ringing") == true && ref != null) {
            ringing(
                callRef = ref,
                headline = str(r.result, "headline"),
                body = str(r.result, "body"),
                endsInS = num(r.result, "ends_in_s")?.toLong(),
            )
        }
        return _state.value
    }

    // Tap Answer: check the microphone, join on the server, then open the
    // phone leg.
    override suspend fun answerRing(callRef: String?): ClientCallState {
        val ring = _state.value as? ClientCallState.Ringing
        // The given ref wins, then the ring on screen; with neither there is nothing to answer.
        val ref = callRef ?: ring?.callRef ?: return _state.value
        // It can have ended/expired since the ring showed.
        if (_state.value.onStrip && ring?.callRef != ref) return _state.value
        val p = phone
            ?: return set(ClientCallState.Failed("Calls in the app are not available on this device yet."))
        ringTimeout?.cancel()
        set(ClientCallState.Starting)
        if (!p.ensurePermissions()) {
            // Can't open the audio leg -> decline, and say so.
            tool("app_call_hang_up", buildJsonObject {
                put("call_ref", ref)
                put("decline", true)
            })
            return set(ClientCallState.Failed(
                "Allow the microphone to answer in the app."))
        }
        // join supplies the login token; connect() then calls app_call_answer once the line is up.
        val r = tool("app_call_join", buildJsonObject { put("call_ref", ref) })
        if (r.ok) {
            val token = str(r.result, "login_token")
                ?: return set(ClientCallState.Failed(
                    "The call could not connect. Please try again in a minute."))
            return connect(ref, token, justAnswered = true)
        }
        // No longer ringing -> quiet notice.
        return set(ClientCallState.Failed(
            if (r.offline) "No connection. Check your signal and try again."
            else str(r.result, "message")
                ?: "That call-back is no longer ringing. You can book another time from the call card."))
    }

    override fun declineRing(callRef: String?) {
        val ring = _state.value as? ClientCallState.Ringing
        val ref = callRef ?: ring?.callRef ?: return
        ringTimeout?.cancel()
        declinedRef = ref
        // Optimistic: quiet the screen now, let the line catch up.
        if (ring?.callRef == ref) set(ClientCallState.Idle)
        scope.launch {
            tool("app_call_hang_up", buildJsonObject {
                put("call_ref", ref)
                put("decline", true)
            })
        }
    }

    override suspend fun watchRings() {
        while (scope.isActive) {
            val r = tool("app_call_incoming", buildJsonObject { put("wait_ms", waitMs) })
            when {
                // Back-off: 30s when not signed in or on other errors, 5s when offline.
                !r.ok && r.unauthorised -> delay(30_000)   // not signed in
                !r.ok && r.offline -> delay(5_000)
                !r.ok -> delay(30_000)
                bool(r.result, "ringing") == true -> {
                    val ref = str(r.result, "call_ref")
                    if (ref == null) {
                        // A ring reported without a call_ref is retried after 2s.
                        delay(2_000)
                        continue
                    }
                    ringing(
                        callRef = ref,
                        headline = str(r.result, "headline"),
                        body = str(r.result, "body"),
                        endsInS = num(r.result, "ends_in_s")?.toLong(),
                    )
                    // Hold this loop until the ring resolves before re-arming,
                    // so we don't immediately re-ring the same call.
                    withTimeoutOrNull(35_000) {
                        // 35s covers the 30s ring cap plus slack; the wait ends early on answer,
                        // decline or timeout.
                        _state.first { it.isNotRinging() }
                    }
                }
                else -> {} // quiet window -> re-arm immediately
            }
        }
    }

    override fun dismiss() {
        if (!_state.value.onStrip) set(ClientCallState.Idle)
    }

    // The calm line from a refused start: nobody_free / not_open_yet shows
    // the message plus a broadened list; anything else is just the refusal.
    private suspend fun refused(r: ToolReply): ClientCallState {
        val error = str(r.result, "error")
        // The server's message wins; r.error() is the fallback.
        val message = str(r.result, "message") ?: r.error()
        if (error != "nobody_free" && error != "not_open_yet") {
            return set(ClientCallState.Failed(
                if (r.offline) "No connection. Check your signal and try again." else message))
        }
        // No trip id or a failed offer leaves offer null: the headline falls back to the refusal
        // message and the slots to the card's.
        val offer = tripId?.let { id ->
            tool("app_call_offer", buildJsonObject { put("trip_id", id) })
        }?.takeIf { it.ok }?.result
        return set(ClientCallState.Choose(
            headline = offer?.let { str(it, "headline") } ?: message,
            body = offer?.let { str(it, "body") },
            slots = CallSlot.list(offer).ifEmpty { cardSlots },
            nobodyFree = true,
        ))
    }

    /**
     * Returns its argument so callers can write return set(...).
     */
    private fun set(s: ClientCallState): ClientCallState {
        _state.value = s
        return s
    }

    private companion object {
        // How long the local leg may take to come up.
        const val CONNECT_TIMEOUT_MS = 20_000L
    }
}
