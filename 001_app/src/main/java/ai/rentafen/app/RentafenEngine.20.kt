/*
 * Keeps the app's AppState in a StateFlow, sends push and VoIP token registrations to the server
 * through RentafenApi tool calls, and routes a push wake to the matching screen. Each suspend
 * entry point has an Async twin that launches it on the supplied scope. Server calls are skipped
 * while session is null, and openFromPush refreshes first so it can tell whether the pushed trip
 * exists.
 */
package ai.rentafen.app

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RentafenEngine(
    private val scope: CoroutineScope,
    private val holdToTalk: HoldToTalk,
    private val api: RentafenApi = RentafenApi(),
) {
    private val _state = MutableStateFlow(AppState())
    val state: StateFlow<AppState> = _state.asStateFlow()

    var holdState = holdToTalk
        private set

    private var session: Session? = null
    private var voipToken: String? = null

    // VoIP token plus session token last registered with the server
    private var voipRegistered: String? = null

    suspend fun pushTokenRotated(pushToken: String): AppState {
        val s = session ?: return _state.value
        // Tokens shorter than 20 characters are ignored, as is any token while push is not
        // ALLOWED.
        if (_state.value.push != PushState.ALLOWED || pushToken.length < 20) {
            // push not allowed, or token too short
            return _state.value
        }
        val r = api.tool(
            "app_allow_push",
            buildJsonObject {
                put("allowed", true)
                put("push_platform", getPushService())
                put("push_token", pushToken)
            },
            s,
        )
        // Only an unauthorised reply is acted on, by signing out; the state is returned whatever
        // the outcome.
        if (r.unauthorised) signedOutBy("Your app session has ended. Open the link in your latest Rentafen email to sign in again.")
        return _state.value
    }

    fun pushTokenRotatedAsync(pushToken: String) {
        scope.launch { pushTokenRotated(pushToken) }
    }

    fun voipTokenChanged(token: String?) {
        voipToken = token
        // Registration runs later on the scope; a null token only clears voipToken, and
        // registerVoip then exits early.
        scope.launch { registerVoip() }
    }

    private suspend fun registerVoip() {
        val s = session ?: return
        val t = voipToken ?: return
        // The key is a plain concatenation, so token "abc" with session token "xyz" stores
        // "abcxyz"; a new session or a new token gives a different key and a fresh call.
        if (voipRegistered == t + s.token) return // already registered for this session
        val r = api.tool("app_register_voip", buildJsonObject { put("voip_token", t) }, s)
        // The key is stored only on success, so a failed call is retried on the next token change.
        if (r.ok) voipRegistered = t + s.token
    }

    suspend fun openFromPush(wake: PushWake): AppState {
        if (session == null) return _state.value
        refresh()
        val st = _state.value
        // If the refreshed trips lack the pushed trip, nothing is changed.
        if (st.trips.none { it.id == wake.tripId }) return _state.value
        // This is computed before the update, because the update overwrites homeTripId.
        val tripChanged = st.homeTripId != wake.tripId
        if (st.newTrip) backToTrip()
        _state.update {
            it.copy(
                phase = Phase.HOME,
                homeTripId = wake.tripId,
                sheet = null,
                comehome = false,
                menuOn = false,
                detail = null,
                walletOn = false,
                openDoc = null,
                tab = Tab.TRIPS,
                messagesOn = false,
                agent = if (tripChanged && !it.thinking) emptyList() else it.agent,
                timeline = if (tripChanged) null else it.timeline,
                messages = if (tripChanged) null else it.messages,
                threadCut = if (tripChanged) null else it.threadCut,
                // Trip-specific read models are cleared only when the push is for another trip.
                postTrip = if (tripChanged) null else it.postTrip,
                postTripFor = if (tripChanged) null else it.postTripFor,
            )
        }
        // The options, payment, flight-status and messages targets return their own loader's
        // state. The agreement, documents and rating targets load the wallet and then fall through
        // to loadPostTrip.
        when (wake.target) {
            PushTarget.OPTIONS -> {
                _state.update { it.copy(optionsOn = true) }
                return loadOptions()
            }
            PushTarget.PAYMENT -> return openFee()
            PushTarget.FLIGHT_STATUS -> return openFlightStatus()
            PushTarget.MESSAGES -> {
                _state.update { it.copy(messagesOn = true) }
                return loadMessages()
            }
            PushTarget.AGREEMENT, PushTarget.DOCUMENTS, PushTarget.RATING -> loadWallet()
        }
        return loadPostTrip()
    }

    /**
     * Fire-and-forget: the resulting state is only seen through the state flow.
     */
    fun openFromPushAsync(wake: PushWake) {
        scope.launch { openFromPush(wake) }
    }

}
