package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    suspend fun confirmDecline(): AppState {
        val s = session ?: return _state.value
        val d = _state.value.decline ?: return _state.value
        val reason = d.reason
        if (reason == null || !d.canSend) return _state.value

        val tripId = d.sheet?.tripId ?: _state.value.homeTrip?.id ?: return _state.value // no open trip, nothing to declare
        // The sheet shows SENDING while the call is in flight. Every failure path below puts it
        // back to READY with a message.
        _state.update { st -> st.copy(decline = d.copy(phase = DeclinePhase.SENDING)) }
        val r = api.tool(
            "app_decline_option",
            buildJsonObject {
                put("option_id", d.optionId)
                put("trip_id", tripId)
                put("reason", reason)
            },
            s,
        )
        // Unauthorised is checked first, so it wins over any other outcome.
        when {
            r.unauthorised -> signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            // Success needs both a good reply and `declined` true. A good reply without it falls
            // through and shows the server's `tell_client` text.
            r.result.bool("declined") == true && r.ok -> {
                // Success: close the sheet and reload the options.
                _state.update { st -> st.copy(decline = null) }
                loadOptions()
            }
            else -> {
                // Message order: offline first, then the reply's error, then the server's text,
                // then the fixed fallback.
                val why = when {
                    r.offline -> "No connection. Try again when you are back online."
                    !r.ok -> r.error()
                    else -> r.result.str("tell_client")
                        ?: "This is not available just now. Ask rentafen and the team will help."
                }
                // Copies from the snapshot `d` taken before the call, so any change made to the
                // decline sheet during the request is replaced.
                _state.update { st -> st.copy(decline = d.copy(phase = DeclinePhase.READY, message = why)) }
            }
        }
        return _state.value
    }

    /**
     * Undo a sent decline of the given option on the home trip, then reload the options.
     */
    suspend fun undoDecline(id: String): AppState {
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        val r = api.tool(
            "app_undo_decline",
            buildJsonObject {
                put("option_id", id)
                put("trip_id", tripId)
            },
            s,
        )
        when {
            r.unauthorised -> signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            r.ok -> loadOptions()
            else -> _state.update { st -> st.copy(offline = r.offline) }
        }
        return _state.value
    }

    suspend fun choiceWindowEnded() {
        // Mark the open choice as confirmed and clear its closing time before re-rendering.
        _state.update { st -> st.copy(choice = st.choice?.copy(status = "confirmed", closesAt = null)) }
        refresh()
    }

    /**
     * The returned state is discarded, so callers read the result from the state flow.
     */
    fun confirmDeclineAsync() {
        scope.launch { confirmDecline() }
    }

    fun undoDeclineAsync(id: String) {
        scope.launch { undoDecline(id) }
    }

    fun sendAsync(text: String, viaChip: String? = null) {
        scope.launch { send(text, viaChip) }
    }
}
