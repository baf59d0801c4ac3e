/*
 * Drives the signed-in home screen of a rental trip: it polls a server signal for new trip
 * options, refreshes on resume and loads the operator payment screen. All methods share the _state
 * flow, and the lateinit api, clock and scope must be set before use. Without a session, polling,
 * resume and the payment load return early. Server calls go through api.tool with the session, and
 * an unauthorised reply calls signedOutBy.
 */
package ai.rentafen.app

import androidx.compose.runtime.internal.StabilityInferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

@StabilityInferred(parameters = 0)
class RentafenEngine {
    private lateinit var api: RentafenApi
    private lateinit var clock: () -> Long
    private lateinit var scope: CoroutineScope
    internal lateinit var _state: MutableStateFlow<AppState>
    private var session: Session? = null
    private var lastRefreshMs: Long = 0L
    var optionsPollSeconds: Int = 0
        private set
    /**
     * Last options_version seen for each trip id, compared against on the next poll.
     */
    private val optionsSignalSeen: MutableMap<String, String> = mutableMapOf()
    private companion object {
        // Loads the stored theme choice. When none is stored, a true "blue_light" flag selects
        // BLUE; with null prefs it returns whatever ConsoleTheme already holds.
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                if ((ct.choice.value as ThemeMode?) == null) {
                    if (prefs.getBoolean("blue_light", false)) ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value as ThemeMode?
        }
    }

    /**
     * Returns true when the home trip's drawn options differ from the server version while
     * viewable, or other trips gained marks; either case triggers refresh.
     */
    suspend fun pollOptionsSignal(): Boolean {
        val s = session ?: return false
        val st = _state.value
        if (optionsPollable(st)) {
            val r = api.tool("app_options_signal", buildJsonObject{}, s)
            if (r.unauthorised) {
                signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
                return false
            }
            if (!r.ok) return false
            val secs = r.result.int_("poll_seconds")
            // The server's interval is clamped, e.g. 5 becomes 10 and 300 becomes 120.
            if (secs != null) optionsPollSeconds = (secs.toInt()).coerceIn(10, 120)
            val homeTripId = st.homeTrip?.id
            val searchIdx = JOURNEY_STAGES.indexOf("searching")
            val agreeIdx = JOURNEY_STAGES.indexOf("signed")
            val viaIdx = st.homeJourney?.index ?: -1
            // Options count as viewable only while the home journey stage lies between "searching"
            // and "signed" inclusive.
            val viewable = viaIdx in searchIdx..agreeIdx
            var changed = false
            val freshNew = mutableMapOf<String, String>()
            for (t in r.result.arr("trips")) {
                val o = t as? JsonObject ?: continue
                val tripId = o.str("trip_id") ?: continue
                val v = o.str("options_version") ?: continue
                val seen = optionsSignalSeen[tripId]
                // Recorded before comparing, so the next poll measures against this version.
                optionsSignalSeen[tripId] = v
                if (tripId == homeTripId) {
                    // Prefers the version actually drawn on screen, falling back to the last one
                    // seen.
                    val drawn = _state.value.homeOptions?.optionsVersion ?: seen
                    if (viewable && drawn != v) changed = true
                    continue
                }
                // Other trips are only marked once a previously seen version has changed.
                if (seen == null || seen == v) continue
                // Only trips with just-in option ids or a positive priced_count get a mark; a
                // missing label becomes empty.
                if (o.arr("just_in_option_ids").isNotEmpty() || (o.int_("priced_count") ?: 0) > 0) {
                    val mark = o.str("mark_label") ?: ""
                    freshNew[tripId] = mark
                }
            }
            if (freshNew.isNotEmpty()) {
                // Merged so earlier marks persist, with new labels replacing those for the same
                // trip ids.
                _state.update { st -> st.copy(optionsNew = st.optionsNew + freshNew) }
                changed = true
            }
            if (changed) refresh()
            return changed
        }
        return false
    }

    fun resume() {
        val sess = session
        if (sess != null) {
            if (_state.value.phase == Phase.HOME) {
                // Throttles resume refreshes to one per 30 s; a resume 10 s after the last one
                // does nothing.
                if (clock() - lastRefreshMs < 30_000) return
                lastRefreshMs = clock()
                scope.launch {
                    refresh()
                    // Messages reload only after the refresh, and only if the thread is shown.
                    if (threadShown()) loadMessages()
                }
                return
            }
        }
        return
    }

    suspend fun loadOperatorPay(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value
        // An unsigned agreement clears the pay screen and sheet without calling the server.
        if (!(trip.agreement?.signed ?: false)) {
            _state.update { st -> st.copy(opPay = null, paidSheet = null) }
            return _state.value
        }
        val r = api.tool(
            "app_operator_payment_screen", buildJsonObject {
                put("trip_id", trip.id)
            }, s
        )
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        // On failure only the offline flag changes, and the previous opPay stays.
        if (r.ok) {
            var opPay = OperatorPayScreen.from(r.result)
            // A screen that is unavailable or for another trip is stored as null.
            opPay = opPay?.takeIf { it.available && it.tripId == trip.id }
            // Skipped if the home trip changed while the request was in flight.
            _state.update { st ->
                if (st.homeTripId != trip.id) st else st.copy(
                    offline = false,
                    opPay = opPay,
                )
            }
        } else _state.update { st ->
            st.copy(
                offline = r.offline,
            )
        }
        return _state.value
    }

    fun openPaidSheet(): AppState {
        // A null opPay counts as not allowing the sheet.
        if (!(_state.value.opPay?.canNotePaid ?: false)) return _state.value
        _state.update { st -> st.copy(paidSheet = PaidSheetState()) }
        return _state.value
    }

    fun closePaidSheet() {
        // Leaves opPay untouched, so the sheet can be reopened.
        _state.update { st -> st.copy(paidSheet = null) }
    }
}
