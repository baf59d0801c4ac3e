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

class RentafenEngine(private val api: RentafenApi, private val scope: CoroutineScope) {
    private val _state = MutableStateFlow(AppState())

    // "New trip" sets the live conversation aside; backToTrip restores it.
    private var beforeNewTrip: Pair<String?, List<AgentItem>>? = null

    private var session: Session? = null

    private companion object {
        /** Loads the saved theme; the old "blue_light" flag maps to the blue theme when no choice is saved. */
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

    fun startNewTrip() {
        val s = _state.value
        // A second call while already on a new trip would overwrite the saved conversation with
        // the empty one, so it returns early.
        if (!s.signedIn || s.noTrip || s.newTrip) return
        beforeNewTrip = s.conversationId to s.agent
        // A fresh ripple: the hand-off moment clears, the props have nothing to show yet,
        // and the composer is exactly where it was.
        _state.update {
            it.copy(tab = Tab.TRIPS, tripMenuOpen = false, agent = emptyList(), conversationId = null,
                handoff = false, destinationHero = null, newTrip = true, editTripOpen = false)
        }
    }

    /** Return to the live trip conversation. */
    fun backToTrip() {
        val s = _state.value
        if (!s.newTrip) return
        val (restoreId, restoredAgent) = beforeNewTrip ?: (null to emptyList())
        // Cleared so that a later backToTrip cannot restore a stale conversation. With nothing
        // saved, the restore falls back to an empty agent list and a null id.
        beforeNewTrip = null
        _state.update {
            it.copy(tripMenuOpen = false, agent = restoredAgent, conversationId = restoreId, newTrip = false)
        }
    }

    /** Open the Edit-trip sheet for the home trip. The editability verdict comes from the
     *  get_trip_edit_sheet tool, not the trip row. */
    suspend fun openEditTrip(): AppState {
        // With no session or no home trip, it returns the state unchanged and the sheet never
        // opens.
        val s = session ?: return _state.value
        val tripId = _state.value.homeTrip?.id ?: return _state.value
        _state.update {
            it.copy(
                tripMenuOpen = false,
                editTripOpen = true,
                editSheet = it.editSheet?.takeIf { e -> e.tripId == tripId },
                editNotice = null,
            )
        }
        val r = api.tool("get_trip_edit_sheet", buildJsonObject { put("trip_id", tripId) }, s)
        // An unauthorised result is checked before ok, so it signs out instead of showing an error
        // notice.
        if (r.unauthorised) { signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again."); return _state.value }
        if (!r.ok) {
            _state.update {
                it.copy(
                    editNotice = if (r.offline) "You're offline. The trip details come back when you are online."
                        else r.error(),
                )
            }
            return _state.value
        }
        val sheet = TripEditSheet.from(r.result)
        _state.update {
            it.copy(
                editSheet = sheet ?: it.editSheet,
                // No sheet: keep the previous one and say why.
                editNotice = if (sheet == null) "This trip can't be edited here just now." else null,
                // The same fetch carries the change surface: the request-a-change chips and
                // any standing change card.
                tripChange = if (sheet != null && it.homeTrip?.id == tripId) {
                    // Uses the home trip as it stands after the call, which may have changed while
                    // the call was suspended. The hold notice carries over.
                    TripChangeView(
                        tripId = tripId,
                        sheet = TripChangeView.sheetFrom(obj(r.result, "request_change")),
                        card = TripChangeView.cardFrom(obj(r.result, "change_request")),
                        holdNotice = it.tripChange?.holdNotice,
                    )
                } else it.tripChange,
            )
        }
        return _state.value
    }

    /** Fire-and-forget open for callers without a suspend scope. */
    fun openEditTripAsync() {
        scope.launch { openEditTrip() }
    }

    fun closeEditTrip() =
        _state.update { it.copy(editTripOpen = false) }

    /** Closes the edit sheet and puts the field's change message in the dock; false if the field can't be changed. */
    fun changeTripField(key: String): Boolean {
        val fields = _state.value.editSheet?.fields ?: return false
        // Only the first field with this key counts, and only if it is editable.
        val field = fields.firstOrNull { it.key == key && it.editable } ?: return false
        _state.update { it.copy(editTripOpen = false, dockPrefill = field.changeMessage) }
        return true
    }

    fun dockPrefillTaken() =
        _state.update { it.copy(dockPrefill = null) }

    /**
     * Shares the dockPrefill slot, so a draft replaces any pending prefill.
     */
    fun setDockDraft(text: String) =
        _state.update { it.copy(dockPrefill = text) }

}
