/*
 * Keeps the app's screen state in one state flow and changes it only by copying and replacing it.
 * It covers rating the latest answer, settling the agent's last reply, building JSON arguments for
 * change and cancel requests and reading their results, and moving the eSign sheet between steps.
 * The rating methods capture the current rating first and apply late results only if the same turn
 * is still shown. rateComment needs a session and calls the API, while the eSign helpers are pure
 * transforms that return the state unchanged when a step is not allowed.
 */
package ai.rentafen.app

import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
) {

    /**
     * While this is null, rateComment returns the current state without calling the API.
     */
    private var session: Session? = null

    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state

    // ===== Rating: thumbs-up on the latest answer =====
    fun markHelpful(): AppState {
        val cur = _state.value.rating ?: return _state.value
        // Returning early here means the thanks note and review moment fire at most once for a
        // rating that stays helpful.
        if (cur.helpful) return _state.value
        // Only mark the rating that is still on screen for the same turn.
        _state.update { st ->
            st.copy(rating = st.rating?.takeIf { it.turnId == cur.turnId }?.copy(helpful = true) ?: st.rating)
        }
        flashRating(RatingNote.THANKS)
        reviewMoment("helpful_answer")
        return _state.value
    }

    /** Save the panel's star rating and comment; nothing is saved without a comment. */
    suspend fun rateComment(text: String): AppState {
        val s = session ?: return _state.value
        val cur = _state.value.rating ?: return _state.value
        // Text of only spaces trims to empty and is rejected below, and longer text is cut to 1000
        // characters.
        val comment = text.trim().take(1000)
        // The saving flag blocks a second submit while one is in flight, and stars outside 1 to 5
        // are never sent.
        if (cur.saving || cur.stars !in 1..5 || comment.isEmpty()) return _state.value
        _state.update { it.copy(rating = cur.copy(saving = true, error = null)) }
        val r = api.rateTurn(cur.turnId, cur.stars, comment, s)
        // A 401 hands over to signedOutBy and skips clearing the saving flag and the note.
        if (r.status == 401) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        _state.update {
            // A reply that arrives after the user moved on to another turn's rating is dropped, so
            // it cannot touch the new rating.
            if (it.rating?.turnId != cur.turnId) it
            else it.copy(rating = it.rating?.copy(saving = false, failed = !r.ok))
        }
        flashRating(if (r.ok) RatingNote.THANKS else RatingNote.ERROR)
        return _state.value
    }

    /**
     * Only the last Reply is passed to f, and the state is unchanged when the list has no Reply.
     */
    private fun mutateReply(f: (AgentItem.Reply) -> AgentItem.Reply) = _state.update { st ->
        val i = st.agent.indexOfLast { it is AgentItem.Reply }
        if (i < 0) st else st.copy(agent = st.agent.toMutableList().also { it[i] = f(it[i] as AgentItem.Reply) })
    }

    /** Ends the latest reply; an empty one becomes a failed reply with a retry hint. */
    private fun List<AgentItem>.settleLast(): List<AgentItem> {
        val i = indexOfLast { it is AgentItem.Reply }
        if (i < 0) return this
        val r = this[i] as AgentItem.Reply
        // For example, a reply with no text and no cards becomes failed with the retry text, while
        // a reply holding only cards is just marked not busy.
        val done = if (r.text.isEmpty() && r.cards.isEmpty()) {
            r.copy(busy = false, failed = true, text = "I could not answer just now. Try again in a moment.")
        } else r.copy(busy = false)
        return toMutableList().also { it[i] = done }
    }

    // ===== Compare =====

    private fun compareIdOf(option: TripOption): CharSequence = option.id

    private fun addCompareIds(selected: List<String>, args: JsonArrayBuilder) {
        selected.forEach { args.add(JsonPrimitive(it)) }
    }

    // ===== Change and cancel requests =====

    private fun JsonObjectBuilder.emptyChangeArgs() {}

    fun isRecorded(out: JsonObject): Boolean = out.bool("recorded") == true

    /** Arguments of a change request; the note is only sent when given. */
    private fun JsonObjectBuilder.changeRequestArgs(kind: String, value: String, note: String) {
        put("kind", kind)
        put("value", value)
        if (note.isNotEmpty()) put("note", note)
    }

    private fun withdrawn(out: JsonObject): Boolean = out.bool("withdrawn") == true

    /**
     * Any string value under decided counts, whichever way the request was decided.
     */
    private fun decided(out: JsonObject): Boolean = out.str("decided") != null

    /** Any key other than "agree" refuses. */
    private fun JsonObjectBuilder.changeDecisionArgs(key: String) {
        // For example, the key "refuse" sends agree as false.
        put("agree", key == "agree")
    }

    private fun JsonObjectBuilder.emptyCancelArgs() {}

    private fun recorded(out: JsonObject): Boolean = out.bool("recorded") == true

    private fun JsonObjectBuilder.cancelRequestArgs(note: String) {
        if (note.isNotEmpty()) put("note", note)
    }

    private fun withdrawnCancel(out: JsonObject): Boolean = out.bool("withdrawn") == true

    private fun withdrawnEnquiry(out: JsonObject): Boolean = out.bool("withdrawn") == true

    // ===== eSign sheet steps =====

    private fun EsignState.withPageCount(n: Int): EsignState = copy(pageCount = n)

    /** Reaching the end only counts while reading, and only once. */
    private fun EsignState.atEndOfRead(): EsignState =
        if (stage == EsignStage.READ && !reachedEnd) copy(reachedEnd = true, error = null) else this

    /**
     * Clears busy and any error so the consent step opens idle.
     */
    private fun EsignState.toConsent(): EsignState =
        copy(stage = EsignStage.CONSENT, busy = false, error = null)

    private fun EsignState.consentCleared(): EsignState = copy(consented = false)

    private fun EsignState.consentGiven(): EsignState = copy(consented = true, busy = false)

    /** Signing opens only after consent was given. */
    private fun EsignState.toSign(): EsignState =
        if (stage == EsignStage.CONSENT && consented) copy(stage = EsignStage.SIGN, error = null) else this

    private fun EsignState.sending(): EsignState = copy(busy = true, error = null)

    /**
     * An offline reply gets the no-connection message, and any other failure gets the generic
     * retry text.
     */
    private fun EsignState.sendFailed(r: ToolReply): EsignState = copy(
        busy = false,
        error = if (r.offline) "No connection. Nothing was sent; try again when you are back online."
        else "That did not go through. Try again.",
    )

    /**
     * Names longer than 120 characters are cut.
     */
    private fun EsignState.withName(name: String): EsignState = copy(name = name.take(120))

    /** Adds one pen stroke; empty strokes are ignored. */
    private fun EsignState.withStroke(points: List<Offset>): EsignState =
        if (points.isEmpty()) this else copy(strokes = strokes + listOf(points))

    private fun EsignState.inkCleared(): EsignState = copy(strokes = emptyList())
}
