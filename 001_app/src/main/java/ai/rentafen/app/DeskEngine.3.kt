/*
 * Holds the desk screen's state in one MutableStateFlow and changes it only after server calls
 * through DeskApi. Each action calls with session(), stops early when signedOutIf reports a
 * signed-out reply, then writes either the result or errorOf's message into the state. startShift
 * chains the shift post, openDay, refresh and an optional phone sign-in in that order.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class DeskEngine(private val api: DeskApi) {

    /**
     * Every method changes this flow through update, so each change applies to the latest value
     * rather than a stale copy.
     */
    internal val _state = MutableStateFlow(DeskUi())

    /** Sends the typed reply to the open card's thread; true once the server took it. */
    suspend fun sendReply(): Boolean {
        val st = _state.value
        val cardId = st.card?.str("card_id") ?: return false
        val text = st.reply.trim()
        // A blank reply or one already in flight sends nothing.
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
        // The fallback label applies when the server's reply has no label.
        val label = r.result.obj("reply")?.str("label") ?: "the Harbor team"
        val thread = r.result.obj("app_thread")
        _state.update { cur ->
            // Attach the returned thread to the open card, if the server sent one.
            val card = cur.card?.let { c -> if (thread != null) JsonObject(c + ("app_thread" to thread)) else c }
            // The draft is cleared only here on success, so a failed send keeps the typed text for
            // a retry.
            cur.copy(card = card, reply = "", replySending = false, replyNotice = "Sent in the app as $label.")
        }
        return true
    }

    suspend fun startShift() {
        val r = post("/api/v1/desk/shift", buildJsonObject { put("action", "start") }) ?: return
        // If the response lacks a shift object, the previous shift stays.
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
        // Reloads the day so the swap shows; skipped when post returned null.
        openDay()
    }

    /** Posts with the loading flag raised; null when signed out or the call failed (error set). */
    private suspend fun post(path: String, body: JsonObject): ToolReply? {
        _state.update { it.copy(error = null, loading = true) }
        val r = api.post(path, body, session())
        // Loading drops before the sign-out and error checks, so it is lowered for every reply.
        _state.update { it.copy(loading = false) }
        if (signedOutIf(r)) return null
        if (!r.ok) {
            _state.update { it.copy(error = errorOf(r)) }
            return null
        }
        return r
    }
}
