package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val clock: () -> Long,
    private val scope: CoroutineScope,
    private val _state: MutableStateFlow<AppState>,
) {

    private var session: Session? = null

    // --- Choosing. ---
    private fun optionLabel(st: AppState, id: String): String? =
        st.tripOptions?.options?.firstOrNull { it.id == id }?.label
            ?: st.compare?.columns?.firstOrNull { it.optionId == id }?.label

    suspend fun chooseOption(id: String): AppState {
        // With no session, nothing changes and no loading state is shown.
        val s = session ?: return _state.value
        val st = _state.value
        val trip = st.homeTrip?.id ?: return st
        // The stale-reply check further down compares against this id, so it must be set before
        // the request starts.
        _state.update { it.copy(choose = ChooseState(id, ChoosePhase.LOADING)) }
        val r = api.tool("app_confirm_sheet", buildJsonObject {
            put("option_id", id); put("trip_id", trip)
        }, s)
        // Checked before the stale-reply check, so an ended session signs out even if another
        // option was picked meanwhile.
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Fernwick email to sign in again."); return _state.value
        }
        // The traveller moved on to another option while this request ran:
        // leave the newer choice alone.
        if (_state.value.choose?.optionId != id) return _state.value
        val sheet = if (r.ok) ChooseSheet.from(r.result) else null
        when {
            // It never reached the server (no signal): ask to try again
            // rather than saying choosing is unavailable.
            r.offline -> _state.update {
                it.copy(choose = ChooseState(
                    id, ChoosePhase.BLOCKED, null,
                    "No connection. Try again when you are back online."))
            }
            // A successful reply that yields no sheet gets the generic message; a failed one shows
            // the server's error.
            sheet == null -> _state.update {
                it.copy(choose = ChooseState(id, ChoosePhase.BLOCKED, null,
                    if (r.ok) NOT_AVAILABLE else r.error()))
            }
            // Already chosen: close the choose sheet and show the choice as it
            // stands, with its undo window if it still has one.
            sheet.live != null -> _state.update {
                val live = sheet.live
                val oid = live.optionId ?: id
                // Uses the server's option id when it gives one, and the label shown in trip
                // options or compare before the sheet's own label. Example: clock() = 1_000_000
                // and 30 undo seconds left give a deadline of 1_030_000 ms.
                it.copy(choose = null, choiceView = ChoiceView(
                    tripId = trip,
                    optionId = oid,
                    title = optionLabel(it, oid) ?: sheet.label,
                    state = live.state,
                    body = sheet.readBack,
                    undoDeadlineMs = if (live.canUndo)
                        clock() + live.undoSecondsLeft * 1000L else null,
                    canWithdraw = live.canWithdraw,
                ))
            }
            // Without a token the sheet cannot be confirmed, so it stays open as blocked with the
            // server's refusal text.
            sheet.token == null -> _state.update {
                it.copy(choose = ChooseState(id, ChoosePhase.BLOCKED, sheet,
                    sheet.refusal ?: NOT_AVAILABLE))
            }
            else -> _state.update { it.copy(choose = ChooseState(id, ChoosePhase.READY, sheet)) }
        }
        return _state.value
    }

    /** Fire-and-forget. */
    fun chooseOptionAsync(id: String) {
        // The returned state is dropped; callers read the result from the state flow.
        scope.launch { chooseOption(id) }
    }

    fun closeChoose() = _state.update { it.copy(choose = null) }


    // --- Theme. The stored ConsoleTheme choice wins; the older boolean
    // "blue_light" is read only when no choice is stored, and then selects
    // the blue theme.
    private companion object {
        const val NOT_AVAILABLE =
            "Choosing is not available just now. Ask fernwick and the team will help."

        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            prefs?.let {
                ConsoleTheme.load(it)
                if (ConsoleTheme.choice.value == null &&
                    it.getBoolean("blue_light", false)
                ) {
                    ConsoleTheme.set(ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }
    }

}
