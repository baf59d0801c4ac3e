/*
 * Keeps the app's state in one StateFlow and drives a decline sheet for an option on the home
 * trip. openDecline marks the sheet LOADING, calls the "app_decline_option" tool with the stored
 * session, then settles it as READY or BLOCKED. pickDeclineReason edits only a READY sheet, and
 * closeDecline clears it. The Async wrappers launch the suspend calls on the injected scope.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
    private val prefs: KeyValueStore? = null,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state

    private var session: Session? = null

    private companion object {
        // Loads the stored theme; an older "blue_light" flag maps to the blue theme when no choice is stored.
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    fun undoChoiceAsync() { scope.launch { undoChoice() } }

    // --- decline flow ----

    /**
     * Open the decline sheet for an option on the open home trip.
     */
    suspend fun openDecline(id: String): AppState {
        // With no session or no home trip the call changes nothing and returns the current state.
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // Resetting declineSent and declineReply keeps a new sheet from showing an earlier
        // decline's outcome.
        _state.update {
            it.copy(
                declineSent = false,
                declineReply = null,
                decline = DeclineState(optionId = id, phase = DeclinePhase.LOADING),
            )
        }
        val r = api.tool("app_decline_option", buildJsonObject { put("option_id", id); put("trip_id", trip) }, s)
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        // Member moved on while the read was in flight.
        if (_state.value.decline?.optionId != id) return _state.value
        val sheet = if (r.ok) DeclineSheet.from(r.result) else null
        _state.update { current ->
            current.copy(
                decline = when {
                    r.offline -> DeclineState(id, DeclinePhase.BLOCKED, null, null, "No connection. Try again when you are back online.")
                    // A successful call whose result DeclineSheet.from rejects gets a help
                    // message, while a failed call shows r.error().
                    sheet == null -> DeclineState(id, DeclinePhase.BLOCKED, null, null, if (r.ok) "This is not available just now. Ask rentafen and the team will help." else r.error())
                    else -> DeclineState(id, DeclinePhase.READY, sheet = sheet)
                },
            )
        }
        return _state.value
    }

    fun openDeclineAsync(id: String) { scope.launch { openDecline(id) } }

    /** Choose the decline reason on the open sheet. */
    fun pickDeclineReason(reason: String) {
        _state.update { current ->
            val d = current.decline ?: return@update current
            // Any reason not listed on the loaded sheet, or a sheet not yet READY, leaves state
            // untouched; a valid pick also clears an earlier error.
            if (d.phase != DeclinePhase.READY || d.sheet?.reasons?.contains(reason) != true) return@update current
            current.copy(decline = d.copy(reason = reason, error = null))
        }
    }

    fun closeDecline() {
        _state.update { it.copy(decline = null) }
    }

}
