/*
 * Keeps the app's screen state in one StateFlow and rebuilds it from the server whenever refresh
 * runs. A refresh needs a session. It marks the state as refreshing and calls the session-state
 * tool. Depending on the reply, it signs out, records an offline or error result, or merges the
 * returned trips, journeys, checklist and flags into the state. When there is a home trip, it then
 * fetches that trip's timeline and runs the per-trip loaders. It ends by clearing the refreshing
 * flag and recording the clock time.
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
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

class RentafenEngine(private val api: RentafenApi, initialState: AppState, private val clock: () -> Long, private val scope: CoroutineScope) {

    private companion object {
        /**
         * Loads the saved theme choice. If nothing was saved but the "blue_light" flag is true,
         * BLUE is chosen. With null prefs it only returns whatever choice ConsoleTheme already
         * holds.
         */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            if (prefs != null) {
                ConsoleTheme.load(prefs)
                if (ConsoleTheme.choice.value == null && prefs.getBoolean(
                        "blue_light",
                        false,
                    )
                ) {
                    ConsoleTheme.set(ThemeMode.BLUE)
                }
            }
            return ConsoleTheme.choice.value
        }
    }

    private val _state = MutableStateFlow(initialState)

    /**
     * Only this class writes the state; callers read this read-only view.
     */
    val state: StateFlow<AppState> = _state.asStateFlow()

    private var session: Session? = null

    // Clock time of the last completed refresh.
    private var lastRefreshMs = 0L

    suspend fun refresh(): AppState {
        // With no session nothing is fetched and the refreshing flag is not set.
        val s = session ?: return _state.value
        _state.update { it.copy(refreshing = true) }
        if (_state.value.rateUrl == null) {
            // The review link is fetched in the background until one is known; a null result
            // leaves rateUrl unset, so the next refresh tries again.
            scope.launch { storeReviewUrl()?.let { u -> _state.update { it.copy(rateUrl = u) } } }
        }
        val r = api.tool("app_session_state", buildJsonObject { }, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
            return _state.value
        }
        if (!r.ok) {
            // Offline failures show no error text, only the offline flag. The refreshing flag is
            // cleared here because the normal end of the method is skipped.
            _state.update { it.copy(offline = r.offline, error = if (r.offline) null else r.error(), refreshing = false) }
            return _state.value
        }

        // Entries that are not objects, or that TripView.from rejects, are dropped.
        val all = r.result.arr("trips").mapNotNull { TripView.from(it as? JsonObject) }
        // Journey of each trip, keyed by trip id.
        val journeys: Map<String, JourneyView> = r.result.arr("trips").mapNotNull { e ->
            val obj = e as? JsonObject ?: return@mapNotNull null
            val tripId = obj.str("trip_id") ?: return@mapNotNull null
            JourneyView.from(obj.obj("journey"))?.let { tripId to it }
        }.toMap()
        // Stage of the home trip before this refresh, to spot a stage change below.
        val beforeStage = _state.value.homeJourney?.stage
        // The chosen trip's canWithdraw is refreshed from its journey's confirmation; without a
        // journey or confirmation the choice is kept as is.
        _state.update { st ->
            st.copy(
                journeys = journeys,
                choice = st.choice?.let { c ->
                    journeys[c.tripId]?.confirmation?.let { lc -> c.copy(canWithdraw = lc.canWithdraw) } ?: c
                },
            )
        }
        // The server's "no_trip" flag decides; without it an empty trip list does.
        val noTrip = r.result.bool("no_trip") ?: all.isEmpty()
        val home = if (noTrip) emptyList() else all
        val checklist = r.result.arr("checklist").mapNotNull { e ->
            val item = e as? JsonObject ?: return@mapNotNull null
            val key = item.str("key") ?: return@mapNotNull null
            key to (item.bool("done") == true)
        }.toMap()
        // Keep the user's selected trip if it still exists; otherwise fall back
        // to the server-picked home trip, then the stored selection, then the
        // first trip.
        val pickedId = _state.value.homeTripId?.takeIf { id -> home.any { it.id == id } }
        // For example, with trips [a, b], a selection of c and a server home_trip_id of b,
        // pickedId is null and homeId becomes b.
        val homeId = if (noTrip) null else pickedId ?: r.result.str("home_trip_id") ?: _state.value.homeTripId
            ?: home.firstOrNull()?.id
        _state.update {
            it.copy(
                trips = if (noTrip) emptyList() else home.ifEmpty { it.trips }, checklist = checklist,
                homeTripId = homeId,
                sessionExpiresAt = r.result.str("session_expires_at"),
                push = if (checklist["allow_flight_updates"] == true) PushState.ALLOWED else it.push,
                offline = false,
                error = null,
                statusOpen = it.statusOpen && !noTrip,
                stepUpRequired = r.result.obj("step_up")?.bool("required") ?: it.stepUpRequired,
                noTrip = noTrip,
            )
        }
        // These run on every successful refresh, whether or not there is a home trip.
        applyContext(r.result.obj("context"), s)
        loadHeroPhotos()

        if (homeId == null) {
            // No home trip: clear the trip-specific sections.
            _state.update {
                it.copy(
                    options = null,
                    optionsLoading = false,
                    optionsError = null,
                    homeJourney = null,
                    heroPhoto = null,
                )
            }
        } else {
            val tl = api.tool("get_trip_status_timeline", buildJsonObject { put("trip_id", homeId) }, s)
            // A failed or unparsable timeline keeps the previous one.
            if (tl.ok) Timeline.from(tl.result)?.let { tt -> _state.update { it.copy(timeline = tt) } }

            // Reload the wallet while documents are open or once the home
            // trip's stage has moved on.
            if (_state.value.pane == TripPane.DOCUMENTS || _state.value.homeJourney?.stage != beforeStage) loadWallet()
            loadPostTrip()
            loadCancel()
            loadChange()
            loadRefund()
            loadOptions()
            loadOperatorPay()
            loadPayments()
        }
        loadChips(s)

        _state.update { it.copy(refreshing = false) }
        // Set only on this successful path; sign-out and failure returns leave the previous time.
        lastRefreshMs = clock()
        return _state.value
    }

}
