/*
 * Keeps one app state in a StateFlow and folds streamed server events and star ratings into it
 * through copy-based updates. Stream events extend or close the reply being built, and a finished
 * turn with a turn id opens a fresh rating for that turn. Rating sends the stars through the API,
 * marks the rating as saving while the call runs, and applies the result only if the same turn is
 * still being rated. Short notes on the rating are cleared by a delayed job launched in the
 * supplied scope.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Holds the conversation state and turns stream events + actions into state updates.
 */
class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * Without a session, rateReply returns the current state and changes nothing.
     */
    private var session: Session? = null
    /**
     * Holds the pending note-clearing job so that a newer note can cancel it.
     */
    private var ratingNoteJob: Job? = null

    /** Applies one SSE event to the reply being streamed and to the app state; other event names are ignored. */
    private fun onEvent(e: SseEvent) {
        when (e.name) {
            "turn.start" -> {
                // An event without conversation_id keeps the previous id.
                _state.update { st ->
                    st.copy(
                        conversationId = str(e.data, "conversation_id") ?: st.conversationId,
                    )
                }
            }
            "typing" -> {
                _state.update { it.copy(typing = true) }
            }
            "token" -> {
                val text = str(e.data, "text") ?: return
                mutateReply { it.copy(text = it.text + text) }
                // Receiving a token turns the typing indicator off.
                _state.update { it.copy(typing = false) }
            }
            "done" -> {
                val turnId = str(e.data, "turn_id")
                mutateReply { r -> r.copy(settled = true, turnId = turnId ?: r.turnId, usage = obj(e.data, "usage") ?: r.usage) }
                // The rating is replaced on every done event, so a done event without turn_id sets
                // it to null and later rateReply calls do nothing.
                _state.update { st ->
                    st.copy(
                        typing = false,
                        rating = turnId?.let { id -> TurnRating(turnId = id) },
                    )
                }
                // Reads the state after mutateReply, so the newest Reply is checked; for example,
                // a reply with cards of kinds route and estimate triggers estimate_received.
                val lastReply = _state.value.agent.lastOrNull { it is AgentItem.Reply } as? AgentItem.Reply
                val hasEstimate = lastReply?.cards?.any { it.kind == "estimate" } == true
                if (hasEstimate) reviewMoment("estimate_received")
                if (bool(e.data, "standing_alert_saved") == true) reviewMoment("empty_leg_alert_set")
            }
            "error" -> {
                val status = str(e.data, "status")
                // The status is compared as a string. On 401 the method returns early, so the
                // reply is not marked settled.
                if (status == "401") {
                    signedOutBy("Your app session has ended. Open the link in your latest Skyvale email to sign in again.")
                    return
                }
                mutateReply { r -> r.copy(settled = true, error = obj(e.data, "error")?.let { JsonErr(it) }) }
                _state.update { it.copy(typing = false) }
            }
            "handover" -> {
                mutateReply { r -> r.copy(handedOff = true, handover = e.data) }
            }
            "retract" -> {
                mutateReply { r -> r.copy(retracted = true, text = str(e.data, "text") ?: r.text) }
            }
            else -> {
                // `card.<kind>`
                if (e.name.startsWith("card.")) {
                    // The kind from the payload wins; otherwise "card.estimate" yields "estimate".
                    val kind = str(e.data, "kind") ?: e.name.removePrefix("card.")
                    // Without a nested card object, the whole event payload becomes the card data.
                    val card = obj(e.data, "card") ?: e.data
                    mutateReply { r -> r.copy(cards = r.cards + Card(kind = kind, data = card)) }
                }
            }
        }
    }

    /** Shows [note] on the current rating and clears it again after a short while. */
    private fun flashRating(note: RatingNote) {
        _state.update { st -> st.copy(rating = st.rating?.copy(note = note)) }
        // If THANKS is flashed at 0s and again at 2s, the first job would clear the note at 2.5s
        // without this cancel.
        ratingNoteJob?.cancel()
        ratingNoteJob = scope.launch {
            delay(2_500)
            // Clears the note only if it is still the one set here.
            _state.update { st ->
                if (st.rating?.note == note) st.copy(rating = st.rating?.copy(note = null)) else st
            }
        }
    }

    suspend fun rateReply(stars: Int): AppState {
        val s = session ?: return _state.value
        val cur = _state.value.rating ?: return _state.value
        // Blocks a second submit while a save is running, and rejects stars such as 0 or 6.
        if (cur.saving || stars !in 1..5) return _state.value
        // Shows the chosen stars at once, before the API answers.
        _state.update { it.copy(rating = cur.copy(stars = stars, saving = true, note = null)) }
        val r = api.rateTurn(cur.turnId, stars, null, s)
        if (r.status == 401) {
            signedOutBy("Your app session has ended. Open the link in your latest Skyvale email to sign in again.")
            return _state.value
        }
        // Only touch the rating if it still belongs to the turn that was rated.
        _state.update { st ->
            if (st.rating?.turnId != cur.turnId) {
                st
            } else {
                st.copy(
                    rating = if (r.ok) {
                        st.rating.copy(askForComment = r.askForComment, saving = false)
                    } else {
                        // On failure, restores the stars the rating had before this call.
                        st.rating.copy(stars = cur.stars, saving = false)
                    },
                )
            }
        }
        if (!r.ok) {
            flashRating(RatingNote.ERROR)
        } else if (!r.askForComment) {
            flashRating(RatingNote.THANKS)
        }
        return _state.value
    }
}
