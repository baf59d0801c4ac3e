package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val turnLock: Mutex = Mutex(),
) {
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null
    private var beforeNewTrip: Pair<String, List<AgentItem>>? = null

    // ── conversation ─────────────────────────────────────────────────────────

    /** One conversation turn. A blank `msg` is ignored, and so is a chip tapped while `thinking`. */
    suspend fun send(text: String, viaChip: String? = null): AppState {
        // Without a session nothing is sent, and the state is returned unchanged.
        val s = session ?: return _state.value

        // The cap applies to the trimmed text, so surrounding whitespace never counts toward the
        // 4,000.
        val msg = text.trim()
        if (msg.isEmpty()) return _state.value

        // Typed messages are capped at 4,000 characters; chip sends are not.
        if (viaChip == null && msg.length > 4_000) {
            _state.update {
                it.copy(
                    err = "That is too long for one message " +
                        "(4,000 characters at most).",
                )
            }
            return _state.value
        }

        // ── deterministic chip commands (no model) ───────────────────────────
        if (viaChip?.startsWith("choose_option:") == true) {
            // Everything after the first colon is the option id, so an id may itself contain
            // colons.
            return chooseOption(viaChip.substringAfter(':'))
        }
        if (viaChip == "compare_options" || viaChip?.startsWith("compare_options:") == true) {
            // A bare "compare_options" yields an empty id list, and "compare_options:a,,b" yields
            // [a, b], with blank entries dropped.
            val ids = viaChip.substringAfter(':', "")
                .split(',').filter { it.isNotBlank() }
            return openCompare(ids)
        }
        // Back to the trips tab, on the trip's options pane.
        if (viaChip == "view_options") {
            _state.update {
                it.copy(
                    tab = Tab.TRIPS, agentOpen = false, agentExpanded = false,
                    showOptions = true, compareBusy = false,
                )
            }
            selectPane(TripPane.OPTIONS)
            return _state.value
        }

        // Drop chip sends while a turn is in flight.
        if (viaChip != null && _state.value.thinking) return _state.value

        // Typed messages wait for the turn lock; chips give up if it is taken.
        if (viaChip == null) turnLock.lock()
        else if (!turnLock.tryLock()) return _state.value

        val newTripTurn = _state.value.screen == "new_trip"

        // Taken before the turn so that trips created by this reply can be told apart afterwards.
        val tripsBefore = _state.value.trips.map { it.id }.toSet()
        val turnTripId = if (newTripTurn) null else threadTrip()
        // Messages are loaded before the reply starts so that the thread cut below can be built
        // from them.
        if (turnTripId != null && _state.value.messages == null) loadMessages()

        try {
            val st = _state.value

            // What is on screen. Nothing for a new-trip turn (there is no trip yet).
            val viewedTripId = if (newTripTurn) null else st.homeTrip?.id
            // Chip sends carry no option focus; only typed messages on a trip do.
            val focus = if (viewedTripId != null && viaChip == null)
                st.askOperator else null
            val viewing = buildJsonObject {
                put("kind", "screen")
                put("screen", st.screen)
                if (viewedTripId != null) put("trip_id", viewedTripId)
                // Which phase of the journey is showing.
                if (viewedTripId != null)
                    st.timeline?.currentKey?.let { put("status_step", it) }
                if (viaChip != null) put("chip", viaChip)
                if (focus != null) {
                    put("focus", "option")
                    put("option_id", focus.optionId)
                    put("option_label", focus.label)
                }
            }

            val req = buildJsonObject {
                put("message", msg)
                put("surface", "app")
                put("locale", "en-GB")
                st.conversationId?.let { put("conversation_id", it) }
                // Anchor the reply to the trip the user is looking at.
                viewedTripId?.let { put("trip_id", it) }
                put("viewing", viewing)
            }

            // Show the user's message and a streaming reply; on a trip thread,
            // remember once which messages were already there.
            _state.update { st ->
                st.copy(
                    agentOpen = true,
                    agent = st.agent + AgentItem.User(msg) +
                        AgentItem.Reply("", emptyList(), streaming = true),
                    thinking = true,
                    streamStatus = null,
                    err = null,
                    threadCut = st.threadCut ?: if (turnTripId != null)
                        st.messages?.let { m ->
                            threadWithQuestions(m, st.operatorQuestions) { it }.map { r -> r.id }.toSet()
                        } else null,
                )
            }

            api.turn(req, s).collect { onEvent(it) }

            // Runs only when the stream completes without throwing.
            _state.update { it.copy(agent = settleLast(it.agent), thinking = false) }
        } finally {
            // Both the lock() path and a successful tryLock() reach here holding the lock.
            turnLock.unlock()
        }
        // Reload the operator questions while an ask is open.
        if (!newTripTurn && _state.value.askOperator != null)
            loadOperatorQuestions()
        // A new-trip turn reloads home and opens the trip this reply created,
        // keeping the conversation that made it across selectTrip.
        if (!_state.value.noTrip || !_state.value.signedIn) {
            // Reaching here means a trip shows or the user is signed out. Only a signed-in
            // new-trip turn goes on.
            if (!(newTripTurn && _state.value.signedIn)) return _state.value
            refresh()
            // Only ids missing from the snapshot taken before the turn count as created. With
            // several new trips, the first in list order is opened.
            val created = _state.value.trips.firstOrNull { it.id !in tripsBefore }
                ?: return _state.value  // no trip on this reply
            beforeNewTrip = null
            _state.update { it.copy(canReturnFromNewTrip = false) }
            val chatWhileNew = _state.value.agent
            val convo = _state.value.conversationId
            selectTrip(created.id)
            // threadCut is set to an empty set rather than null, so the next turn's `threadCut ?:`
            // keeps it empty instead of building a new cut.
            _state.update { it.copy(agent = chatWhileNew, conversationId = convo, threadCut = emptySet()) }
            return _state.value
        }
        // A signed-in account with no trip reloads home; once a trip shows,
        // the thread is no longer cut.
        refresh()
        if (!_state.value.noTrip) {
            _state.update { it.copy(threadCut = emptySet()) }
        }
        return _state.value
    }

}
