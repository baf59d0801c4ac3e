/*
 * Runs the app's cancel, withdraw and refund-status calls against the backend and writes their
 * outcomes into the shared AppState flow. The three cancel-style operations all go through
 * cancelCall: it checks for a session, a home trip and no call in progress, marks the state busy,
 * sends the tool call, then merges the result back into state. Each suspend operation has an Async
 * twin that launches it in the engine's scope. loadRefund follows the same session and home-trip
 * checks and writes its result only if the home trip is unchanged.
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
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import net.seq1.kit.ui.ConsoleTheme
import net.seq1.kit.ui.KeyValueStore
import net.seq1.kit.ui.ThemeMode

@Suppress("TooManyFunctions")
class RentafenEngine(
    private val api: RentafenApi,
    private val scope: CoroutineScope,
    internal val _state: MutableStateFlow<AppState>,
) {
    private val state: StateFlow<AppState> = _state.asStateFlow()
    /**
     * When this is null, every backend call below returns early without sending anything.
     */
    private var session: Session? = null

    private companion object {
        /** Loads the stored theme; the legacy "blue_light" flag maps to [ThemeMode.BLUE] when no choice is stored. */
        fun loadTheme(prefs: KeyValueStore?): ThemeMode? {
            val ct = ConsoleTheme
            if (prefs != null) {
                ct.load(prefs)
                // The legacy flag applies only when no stored choice exists; a missing key reads
                // as false.
                if (ct.choice.value == null && prefs.getBoolean("blue_light", false)) {
                    ct.set(ThemeMode.BLUE)
                }
            }
            return ct.choice.value
        }
    }

    /**
     * POST a guarded cancel-request endpoint.  [ok] reads the per-endpoint success flag
     * off the result; otherwise the reply's notice is surfaced.
     */
    private suspend fun cancelCall(
        tool: String,
        ok: (JsonObject) -> Boolean,
        extra: JsonObjectBuilder.() -> Unit = {},
    ): Boolean {
        // Returns false without changing state if there is no session, no home trip, or a call
        // already in flight.
        val s = session ?: return false
        val trip = _state.value.homeTrip?.id ?: return false
        if (_state.value.cancelBusy) return false

        // Setting cancelBusy first makes a second call arriving during the request fail the check
        // above.
        _state.update { it.copy(cancelBusy = true, notice = null) }
        val args = buildJsonObject {
            put("trip_id", trip)
            // Extra fields are added after trip_id.
            extra()
        }
        val r = api.tool(tool, args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Brightwing email to sign in again.")
            return false
        }
        // Success needs both a transport-level ok and the endpoint's own flag; ok with a false
        // flag counts as a failure.
        val done = r.ok && ok(r.result)
        val screen = if (r.ok) TripCancelView.from(obj(r.result, "screen")) else null
        // An ok reply whose flag is false shows the server's tell_client text; an offline reply
        // shows the fixed message; any other failure uses r.error().
        val notice = when {
            done -> null
            r.ok -> str(r.result, "tell_client")
            r.offline -> "No connection. Nothing was sent."
            else -> r.error()
        }

        // The trip id captured before the request is compared with the current one, so a reply for
        // a trip the user has since left only clears the busy flag.
        _state.update { st ->
            if (st.homeTripId != trip) {
                st.copy(cancelBusy = false)  // home trip changed meanwhile
            } else {
                // Only a successful call closes the cancel sheet. A failed call leaves it open and
                // keeps the previous tripCancel when no screen came back.
                st.copy(
                    cancelBusy = false,
                    tripCancel = screen ?: st.tripCancel,
                    cancelOpen = if (done) false else st.cancelOpen,
                    cancelSheet = if (done) null else st.cancelSheet,
                    notice = notice,
                )
            }
        }
        return done
    }

    /** Sends the cancel request with the client's note. */
    suspend fun sendCancelRequest(): Boolean {
        // Trims before capping, so "  hi  " is sent as "hi" and longer notes are cut to 500
        // characters.
        val note = _state.value.cancelNote.trim().take(500)
        return cancelCall(
            "app_cancel_request",
            { it["ok"]?.jsonPrimitive?.booleanOrNull == true },
            { put("note", note) },
        )
    }

    /** Launches [sendCancelRequest] in the engine scope. */
    fun sendCancelRequestAsync() {
        scope.launch { sendCancelRequest() }
    }

    /** Take a pending request back. */
    suspend fun withdrawCancelRequest(): Boolean = cancelCall(
        "app_cancel_request_withdraw",
        { it["withdrawn"]?.jsonPrimitive?.booleanOrNull == true },
    )

    /** Launches [withdrawCancelRequest] in the engine scope. */
    fun withdrawCancelRequestAsync() {
        scope.launch { withdrawCancelRequest() }
    }

    /** Withdraw the current enquiry and refresh the state after it succeeds. */
    suspend fun withdrawEnquiry(): Boolean {
        val done = cancelCall(
            "app_withdraw_enquiry",
            { it["withdrawn"]?.jsonPrimitive?.booleanOrNull == true },
        )
        // A refresh runs only after a confirmed withdrawal.
        if (done) refresh()
        return done
    }

    /** Launches [withdrawEnquiry] in the engine scope. */
    fun withdrawEnquiryAsync() {
        scope.launch { withdrawEnquiry() }
    }

    /** Fetch the refund status of the home trip. */
    suspend fun loadRefund(): AppState {
        val s = session ?: return _state.value
        val trip = _state.value.homeTrip ?: return _state.value

        val args = buildJsonObject { put("trip_id", trip.id) }
        val r = api.tool("app_refund_status", args, s)
        if (r.unauthorised) {
            signedOutBy("Your app session has ended. Open the link in your latest Brightwing email to sign in again.")
            return _state.value
        }
        val view = if (r.ok) RefundView.from(obj(r.result, "refund"), trip.id) else null
        _state.update {
            // If the user has moved to another trip meanwhile, the state is left as it is. On a
            // failed call, the earlier refund value is kept.
            if (it.homeTripId != trip.id) it
            else it.copy(refund = if (r.ok) view else it.refund)
        }
        return _state.value
    }

    fun refundAction(b: RefundButton, platform: RentafenPlatform?) {
        // Unknown actions do nothing. open_url needs both a url and a platform.
        when (b.action) {
            "open_url" -> b.url?.let { url -> platform?.let { InAppTab.open(it, url) {} } }
            "find_another_flight" -> startNewTrip()
            "add_btc_address" -> openRefundAddress()
            else -> {}
        }
    }

}
