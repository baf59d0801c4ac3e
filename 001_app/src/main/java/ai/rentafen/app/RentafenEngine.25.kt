/*
 * Holds the app state in a flow and drives the trip change-request sheet. loadChange fetches the
 * change status for the home trip and stores it. The sheet methods then open, switch kind, edit
 * and close the sheet against the change that homeChange reads from state. State writes made after
 * the network call are dropped if the home trip has changed in the meantime.
 */
package ai.rentafen.app

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val api: RentafenApi) {
    internal val _state = MutableStateFlow(AppState())
    private var session: Session? = null

    private companion object {
        /**
         * Loads the saved theme when prefs are given and returns the current choice, which can
         * still be null.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            if (prefs != null) {
                ConsoleTheme.load(prefs)
                // Fall back to the older "blue_light" flag when no theme has been chosen yet.
                if (ConsoleTheme.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ConsoleTheme.set(ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }
    }

    suspend fun loadChange(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value
        // Trips that have not reached the "chosen" stage carry no change request.
        if (JOURNEY_STAGES.indexOf(trip.journeyStage ?: "") < JOURNEY_STAGES.indexOf("chosen")) {
            // Clears the change only if this trip is still the home trip, so a different trip's
            // data is left alone.
            _state.update { if (it.homeTripId != trip.id) it else it.copy(tripChange = null) }
            return _state.value
        }
        val r = api.tool(
            "app_change_request_status",
            buildJsonObject { put("trip_id", trip.id) },
            s,
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!r.ok) return _state.value
        // A response without a trip id is tagged with the trip that was requested.
        val v = TripChangeView.from(r.result)?.let { it.copy(tripId = it.tripId ?: trip.id) }
        // The result is kept only while the same trip is home, so switching trips during the call
        // discards it.
        _state.update { if (it.homeTripId != trip.id) it else it.copy(tripChange = v) }
        return _state.value
    }

    fun openChangeSheet(): Boolean {
        val sheet = homeChange(_state.value)?.sheet ?: return false
        // Nothing opens when no kind matches defaultKind.
        val k = sheet.kinds.firstOrNull { it.key == sheet.defaultKind } ?: return false
        _state.update {
            it.copy(
                menuOpen = false,
                changeSheetOpen = true,
                changeKind = k.key,
                changeValue = k.value ?: "",
                changeNote = "",
                changeError = null,
                notice = null,
            )
        }
        return true
    }

    fun closeChangeSheet() {
        // Closing is ignored while a submission is busy, so the sheet stays open until it
        // finishes.
        _state.update { if (it.changeBusy) it else it.copy(changeSheetOpen = false, changeError = null) }
    }

    fun setChangeKind(key: String): Boolean {
        val k = homeChange(_state.value)?.sheet?.kinds?.firstOrNull { it.key == key } ?: return false
        _state.update { it.copy(changeKind = k.key, changeValue = k.value ?: "", changeError = null) }
        return true
    }

    fun setChangeValue(v: String) {
        _state.update { st ->
            // The selected kind's character limit, or 500 when it has none.
            val max = homeChange(st)?.sheet?.kinds?.firstOrNull { it.key == st.changeKind }?.maxChars ?: 500
            // With maxChars 200, typing 250 characters keeps only the first 200.
            st.copy(changeValue = v.take(max), changeError = null)
        }
    }

    fun setChangeNote(v: String) {
        // The note is capped at 500 characters whatever kind is selected.
        _state.update { it.copy(changeNote = v.take(500)) }
    }
}
