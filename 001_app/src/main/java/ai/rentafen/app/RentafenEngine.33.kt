/*
 * Checks the traveller form held in state, sends it with the current session to the
 * "save_trip_passenger" tool, and writes each outcome back into one StateFlow of AppState. The
 * outcomes are local field problems, sign-out, a failed save or a successful save. The method
 * returns the state as it stands after that write. A save is skipped while the form's busy flag is
 * set.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    /**
     * When this is null there is no signed-in session, and a save returns the state unchanged.
     */
    private var session: Session? = null

    suspend fun saveTravellerForm(): AppState {
        val s = session ?: return _state.value
        val f = _state.value.travellerForm ?: return _state.value
        if (f.busy) return _state.value
        val trip = _state.value.homeTrip?.id ?: return _state.value
        // Today's date is zero-padded to year-month-day, so y=987, m=3, d=5 becomes "0987-03-05".
        val d = today()
        val save = travellerSave(
            f,
            d.y.toString().padStart(4, '0') + "-" +
                d.m.toString().padStart(2, '0') + "-" +
                d.d.toString().padStart(2, '0'),
        )
        if (save is TravellerSave.Fix) {
            _state.update { it.copy(travellerForm = it.travellerForm?.copy(line = save.line, problems = save.fields)) }
            return _state.value
        }
        val ok = save as TravellerSave.Ok
        // Busy is set and old problems are cleared before the network call, so a repeat tap during
        // the call returns early.
        _state.update {
            it.copy(travellerForm = it.travellerForm?.copy(busy = true, line = null, problems = emptySet()))
        }
        val args = buildJsonObject {
            put("trip_id", trip); put("traveller_index", f.index)
            // Numeric fields go out as JSON numbers, the rest as strings.
            for ((k, v) in ok.args) when (k) {
                "weight_kg" -> put(k, v.toDouble())
                "bags" -> put(k, v.toInt())
                else -> put(k, v)
            }
        }
        val r = api.tool("save_trip_passenger", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!(r.ok && r.result.bool("saved") == true)) {
            val problems = r.result.arr("problems")
                .mapNotNull { (it as? JsonObject)?.str("field") }.toSet()
            // The first matching case wins: offline, then trip not open, then named field
            // problems, then the server error with its first letter capitalised.
            val line = when {
                r.offline -> "No connection. Nothing was sent; try again when you are back online."
                r.result.bool("available") == false ->
                    "Adding details in the app is not open for this trip yet. The team will ask for them before the flight."
                problems.isNotEmpty() -> fixLine(problems)
                else -> r.error().replaceFirstChar { it.uppercase() }
            }
            // Clearing busy lets the user retry, and the offline flag follows the reply.
            _state.update {
                it.copy(
                    offline = r.offline,
                    travellerForm = it.travellerForm?.copy(busy = false, line = line, problems = problems),
                )
            }
            return _state.value
        }
        // Success closes the form, and the message depends on whether the reply reports every
        // traveller complete.
        _state.update {
            it.copy(travellerForm = null, offline = false, line =
                if (r.result.bool("all_complete") == true)
                    "Everyone's details are in. Stored securely and deleted after the trip."
                else "Saved. Stored securely and deleted after the trip.")
        }
        loadTravellers(); loadWallet(); refresh()
        return _state.value
    }

    /**
     * Fire-and-forget wrapper for callers outside a coroutine; the returned state is discarded.
     */
    fun saveTravellerFormAsync() { scope.launch { saveTravellerForm() } }
}
