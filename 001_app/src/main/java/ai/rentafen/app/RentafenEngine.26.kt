/*
 * RentafenEngine keeps the app state in a MutableStateFlow, exposes a read-only view of it, and
 * turns change-request actions into server tool calls for the home trip. Each change entry point
 * builds its tool arguments and hands them to changeCall. changeCall checks the session, the home
 * trip and the busy flag, calls api.tool, then writes the outcome back into the state. The Async
 * variants launch the same calls on the injected scope and drop the Boolean result.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
) {
    /**
     * Internal, so code in the same module can write the state directly, while everyone else reads
     * it through state.
     */
    internal val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * While this is null, changeCall returns false without calling the server.
     */
    private var session: Session? = null

    private companion object {
        /** Loads the saved theme; an older blue-light preference maps onto the blue theme. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // A saved theme choice wins; the blue_light flag is read only when no choice was
                // loaded.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    /**
     * Runs one change-request tool against the home trip and settles the change state.
     * Returns whether the server accepted the call.
     */
    private suspend fun changeCall(
        tool: String,
        ok: (JsonObject) -> Boolean,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): Boolean {
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        // A second call made while one is in flight gets false and sends nothing.
        if (_state.value.changeBusy) return false
        _state.update { it.copy(changeBusy = true, changeNotice = null) }
        val r = api.tool(tool, buildJsonObject {
            put("trip_id", trip)
            extra()
        }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return false
        }
        // Every caller shown passes { true }, so in practice done equals r.ok.
        val done = r.ok && ok(r.result)
        val block = if (r.ok) {
            // If the returned block has no trip id, the requested trip id is filled in.
            TripChangeView.from(obj(r.result, "block"))?.let { it.copy(tripId = it.tripId ?: trip) }
        } else {
            null
        }
        val notice = when {
            done -> null
            // The server answered, but the caller's check rejected the result, so the server's
            // tell_client text becomes the notice.
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }
        _state.update {
            // The home trip changed while the call was in flight: only release the busy flag.
            if (it.homeTripId != trip) {
                it.copy(changeBusy = false)
            } else {
                it.copy(
                    tripChange = block ?: it.tripChange,
                    changeSheetOpen = if (done) false else it.changeSheetOpen,
                    changeBusy = false,
                    changeNotice = notice,
                )
            }
        }
        return done
    }

    suspend fun sendChangeRequest(): Boolean {
        val st = _state.value
        // A kind chosen in the form wins, then the sheet's default; if neither exists, nothing is
        // sent.
        val kind = st.changeKind ?: homeChange(st)?.sheet?.defaultKind ?: return false
        val value = st.changeValue.trim()
        // A 600-character note is cut to its first 500 characters after trimming.
        val note = st.changeNote.trim().take(500)
        return changeCall("app_change_request", { true }) {
            put("kind", kind)
            put("value", value)
            put("note", note)
        }
    }

    fun sendChangeRequestAsync() {
        scope.launch { sendChangeRequest() }
    }

    suspend fun changeAction(key: String): Boolean = when (key) {
        "withdraw" -> changeCall("app_change_request_withdraw", { true })
        "keep", "agree" -> changeCall("app_change_request_decide", { true }) {
            put("decision", key)
        }
        "new_request" -> {
            // The sheet is needed before the form can open.
            if (homeChange(_state.value)?.sheet == null) {
                loadChange()
            }
            openChangeSheet()
        }
        else -> false
    }

    fun changeActionAsync(key: String) {
        scope.launch { changeAction(key) }
    }
}
