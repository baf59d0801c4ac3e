package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val api: RentafenApi) {

    private companion object {
        /** Loads the saved theme choice. When no choice is saved, a legacy
         * "blue_light" flag is read as the BLUE theme. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            if (prefs != null) {
                // The saved choice must be loaded before it is read, or the legacy flag would
                // override it.
                ConsoleTheme.load(prefs)
                if (ConsoleTheme.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ConsoleTheme.set(ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob())
    private val _state = MutableStateFlow(AppState())
    private val state: StateFlow<AppState> = _state

    private var session: Session? = null

    // === CANCEL TRIP ===

    /** Load the cancel screen for the open trip. When the trip's journey stage is
     * unknown, in flight or landed, the cancel view is cleared instead of fetched. */
    suspend fun loadCancel(): AppState {
        val s = session ?: return state.value
        val trip = state.value.homeTrip ?: return state.value
        if (trip.journeyStage == null || trip.journeyStage == "in_flight" || trip.journeyStage == "landed") {
            // A trip switched meanwhile keeps its own view.
            _state.update { current ->
                if (current.homeTripId != trip.id) current
                else current.copy(tripCancel = null)
            }
            return state.value
        }
        // A failed fetch keeps the cancel view that was already shown.
        val reply = api.tool(
            "app_cancel_screen",
            buildJsonObject { put("trip_id", trip.id) },
            s,
        )
        // An ended session signs out and leaves the cancel state untouched.
        if (reply.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Larkfield email to sign in again.")
            return state.value
        }
        val cancel = if (reply.ok) TripCancelView.from(reply.result) else null
        // The trip id is checked again because the trip may have changed while the fetch was
        // suspended, and a stale reply must not overwrite the newer trip's view.
        _state.update { current ->
            if (current.homeTripId != trip.id) current
            else current.copy(
                tripCancel = cancel ?: if (reply.ok) null else current.tripCancel,
            )
        }
        return state.value
    }

    /** Open the cancel piece from the trip view, on the Trips tab. */
    suspend fun openCancel(): AppState {
        if (state.value.homeTrip == null) return state.value
        _state.update {
            it.copy(
                tab = Tab.TRIPS,
                menuOpen = false,
                historyOpen = false,
                profileOpen = false,
                cancelOpen = true,
                cancelError = null,
            )
        }
        return loadCancel()
    }

    /** Fire-and-forget open. */
    fun openCancelAsync() { scope.launch { openCancel() } }

    /** Leave the cancel piece. */
    fun closeCancel() {
        _state.update { it.copy(cancelOpen = false, cancelKind = null, cancelBusy = false, cancelError = null) }
    }

    /** Mount the sure-sheet. No-op when no cancel view is loaded. */
    fun openCancelSheet(kind: String) {
        // Each opening starts with an empty note, so text typed on a previous sheet is dropped.
        _state.update { current ->
            if (current.tripCancel == null) current
            else current.copy(cancelKind = kind, cancelNote = "", cancelError = null)
        }
    }

    /** Dismiss the sure-sheet. Held open while busy. */
    fun closeCancelSheet() {
        // Leaving during a request would hide its outcome.
        _state.update { current -> if (current.cancelBusy) current else current.copy(cancelKind = null, cancelError = null) }
    }

    /** The change note, capped to 500 characters. */
    fun setCancelNote(v: String) {
        _state.update { it.copy(cancelNote = v.take(500)) }
    }

}
